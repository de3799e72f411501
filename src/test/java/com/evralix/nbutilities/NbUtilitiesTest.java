/*
 * Checks hex formatting and serial-number encoding of byte arrays, and that an exception's
 * extended message appends its cause's string form after a newline.
 */
package com.evralix.nbutilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class NbUtilitiesTest {

	@Test
	public void formatsHex() {
		byte[] buf = {0x0a, (byte) 0xff, 0x30};
		assertEquals("0a ff 30", HexString.GetHexString(buf));
		assertArrayEquals(new byte[] {2, 2, 0x0a, (byte) 0xbc}, HexString.EncodeSerialNumber("aBc".getBytes()));
	}

	@Test
	public void extendsMessagesWithTheirCause() {
		assertEquals("failed\njava.io.IOException: disk", new EvraLixException("failed", new java.io.IOException("disk")).GetExtendedMessage());
	}
}
