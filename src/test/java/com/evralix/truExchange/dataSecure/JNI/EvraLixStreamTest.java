/*
 * Round-trips data through the encrypting and decrypting stream classes for a configured user,
 * checking the base64 output form, EBCDIC and ASCII translation on either side, raw Triple-DES
 * with no encoding, and rejection of a wrong password or unknown user.
 */
package com.evralix.truExchange.dataSecure.JNI;

import static org.junit.Assert.*;

import com.evralix.nbutilities.EvraLixException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EvraLixStreamTest {

	private static final String CONFIG = System.getenv("EVRALIX_CONFIG");

	/**
	 * Feeds the whole ciphertext to a decrypting stream in a single Update call and returns what
	 * it wrote.
	 */
	private static byte[] decrypt(ByteArrayOutputStream encrypted, String password, EvraLixAlgorithm toEbcdic) throws EvraLixException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new EvraLixDecryptedStream(new ByteArrayInputStream(encrypted.toByteArray()), out, password, CONFIG, toEbcdic).Update();
		return out.toByteArray();
	}

	@Test
	public void roundTripsEbcdicTextAsBase64() throws Exception {
		String text = new String(new char[90]).replace("\0", "Auth code 4711, Z\u00fcrich; ");
		byte[] ebcdic = text.getBytes("IBM037");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EvraLixEncryptedStream stream = new EvraLixEncryptedStream("SAMPLEUSER", out, CONFIG, EvraLixAlgorithm.TO_ASCII);
		// Splitting the input at byte 1000 exercises state carried between Update calls before
		// Final.
		stream.Update(ebcdic, 0, 1000);
		stream.Update(ebcdic, 1000, ebcdic.length - 1000);
		stream.Final();
		// Output is a '1' followed by base64 characters and optional '=' padding.
		assertTrue(out.toString("ISO-8859-1").matches("1[A-Za-z0-9+/]+=*"));
		assertArrayEquals(ebcdic, decrypt(out, "<password>", EvraLixAlgorithm.TO_EBCDIC));
		// Without translation back, the decrypted bytes are the ISO-8859-1 form of the text, so
		// the stream translated to ASCII before encrypting.
		assertEquals(text, new String(decrypt(out, "<password>", EvraLixAlgorithm.NO_TRANSLATE), "ISO-8859-1"));
	}

	@Test
	public void roundTripsRawTripleDesAndRefusesWrongKeys() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EvraLixEncryptedStream stream = new EvraLixEncryptedStream("SAMPLEUSER", out, CONFIG, EvraLixAlgorithm.TA_DES_EDE3_CBCPadIV8,
			EvraLixAlgorithm.TE_NOENCODING, EvraLixAlgorithm.NO_TRANSLATE);
		stream.Update("0123456789".getBytes());
		stream.Final();
		assertEquals("0123456789", new String(decrypt(out, "<password>", EvraLixAlgorithm.NO_TRANSLATE)));
		assertThrows(EvraLixException.class, () -> decrypt(out, "secret", EvraLixAlgorithm.NO_TRANSLATE));
		assertThrows(EvraLixException.class, () -> new EvraLixEncryptedStream("NOBODY", out, CONFIG, EvraLixAlgorithm.TO_ASCII));
	}
}
