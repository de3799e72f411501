/*
 * Exercises a cipher session opened on a named resource: field encryption round trips, key lookup,
 * hashing checked against the JDK digest, and tokenization through a shadow table, plus the errors
 * each path raises on bad input or after Terminate.
 */
package com.evralix.truExchange.dataSecure.JNI;

import static org.junit.Assert.*;

import com.evralix.nbutilities.EvraLixException;
import com.evralix.nbutilities.HexString;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class EvraLixCipherTest {

	/**
	 * Opens a session as a fixed user on the given resource, with the configuration path taken
	 * from the EVRALIX_CONFIG environment variable.
	 */
	private static EvraLixCipher open(String resource) throws EvraLixException {
		return new EvraLixCipher("oracle", "<password>", resource, System.getenv("EVRALIX_CONFIG"));
	}

	@Test
	public void encryptsAndDecryptsFields() throws Exception {
		EvraLixCipher cipher = open("NONSHADOW");
		for (String value : new String[] {"4711", "a value over a block"}) {
			// The field is padded to 64 bytes; byte 2 holds the payload length and the payload
			// starts at offset 19, so everything past 19 plus that length is filled with '@' to
			// check that decryption ignores trailing filler.
			byte[] field = Arrays.copyOf(cipher.EncryptByteArray(value.getBytes()), 64);
			int end = 19 + field[2];
			Arrays.fill(field, end, 64, (byte) '@');
			assertEquals(value, new String(cipher.DecryptByteArray(field)));
			// Byte 0, the 16 bytes at offsets 3 to 18 and the bare payload are passed separately
			// to the raw decrypt.
			byte[] raw = cipher.DecryptByteArrayRaw(Arrays.copyOfRange(field, 19, end), field[0], Arrays.copyOfRange(field, 3, 19));
			assertEquals(value, new String(raw));
		}
		// A header claiming 16 payload bytes with none present must be rejected.
		assertThrows(EvraLixException.class, () -> cipher.DecryptByteArray(new byte[] {2, 0, 16}));
		cipher.Terminate();
		assertThrows(EvraLixException.class, () -> cipher.EncryptByteArray(new byte[1]));
	}

	@Test
	public void findsKeysAndHashes() throws Exception {
		assertEquals("Unknown resource: NONE", assertThrows(EvraLixException.class, () -> open("NONE")).getMessage());
		EvraLixCipher cipher = new EvraLixCipher("NONSHADOW");
		EvraLixKey key = cipher.GetKeyByRelativeId(1);
		assertEquals(6, key.GetKeyType());
		assertEquals("2a6b0f28214967c6db69042b39214487f4c4002cc0d623685975017b96acc8e9", HexString.GetHexString(key.GetKey(), '\0'));
		assertEquals(42, key.GetKeyId());
		assertThrows(EvraLixException.class, () -> cipher.GetKey(1));
		byte[] abc = "abc".getBytes();
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), cipher.HashByteArray("SHA256", abc));
		assertThrows(EvraLixException.class, () -> cipher.HashByteArray("NOHASH", abc));
	}

	@Test
	public void tokenizesThroughTheShadowTable() throws Exception {
		EvraLixCipher cipher = open("SHADOW");
		// The nanosecond timestamp makes the value new to the table, so the first lookup finds
		// nothing.
		byte[] value = Long.toString(System.nanoTime()).getBytes();
		assertNull(cipher.ShadowLookup(value));
		byte[] token = cipher.ShadowEncryptByteArray(value);
		assertArrayEquals(token, cipher.ShadowEncryptByteArray(value));
		assertArrayEquals(token, cipher.ShadowLookup(value));
		assertArrayEquals(value, cipher.ShadowDecryptByteArray(token));
		assertThrows(EvraLixException.class, () -> cipher.ShadowDecryptByteArray(value));
		assertThrows(EvraLixException.class, () -> open("NONSHADOW").ShadowLookup(value));
	}
}
