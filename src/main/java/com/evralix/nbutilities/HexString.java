/*
 * Static helpers for turning bytes into text and hex-digit text back into bytes. GetHexString
 * prints a buffer as two lowercase hex digits per byte. EncodeSerialNumber packs ASCII hex digits
 * two to a byte behind a two-byte header.
 */
package com.evralix.nbutilities;

public class HexString {
	
	private HexString() {
		
	}
	
	public static String GetHexString(byte[] buf) {
		
		return GetHexString(buf, ' ');
		
	}
	
	/**
	 * A separator of '\0' means none is written; for {0x05, 0xAB} with ' ' the result is "05 ab",
	 * since Integer.toHexString drops leading zeros and uses lowercase.
	 */
	public static String GetHexString(byte[] buf, char sep) {
		
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < buf.length; i++) {
			if (i != 0 && sep != '\0') {
				sb.append(sep);
			}
			int val = buf[i] & 0xff;
			if (val < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(val));
		}
		
	    return sb.toString();
	    
	}
	
	/**
	 * Output is the tag byte 2, a count byte, then the packed bytes; "abc" is padded to "0abc",
	 * giving {2, 2, 0x0a, 0xbc}.
	 */
	public static byte[] EncodeSerialNumber(byte[] sn) {
		
		byte[] snBytes;
		
		// An odd digit count gets a leading '0' so every byte has a high and low digit.
		if (sn.length % 2 != 0) {
			snBytes = new byte[sn.length+1];
			snBytes[0] = 0x30;
			System.arraycopy(sn, 0, snBytes, 1, sn.length);
		} else {
			snBytes = new byte[sn.length];
			System.arraycopy(sn, 0, snBytes, 0, sn.length);
		}
			
		int len = snBytes.length/2;
		byte[] snHex = new byte[len+2];
		
		snHex[0] = 2;
		snHex[1] = (byte) len;
		
		for (int i = 0; i < len; i++) {
			byte highByte = snBytes[i*2];
			byte lowByte = snBytes[i*2+1];
			if (highByte >= 'a' && highByte < 'g') {
				highByte -= 0x57;
			} else if (highByte >= 'A' && highByte < 'G') {
				highByte -= 0x37;
			} else if ((highByte > 0x2f) && (highByte < 0x3a)) {
				highByte -= 0x30;
			} else {
				// Skipping a pair leaves that output byte at its default zero, and the count byte
				// still includes it.
				continue;  // ignore non hex values
			}
			if (lowByte >= 'a' && lowByte < 'g') {
				lowByte -= 0x57;
			} else if (lowByte >= 'A' && lowByte < 'G') {
				lowByte -= 0x37;
			} else if ((lowByte > 0x2f) && (lowByte < 0x3a)) {
				lowByte -= 0x30;
			} else {
				continue;  // ignore non hex values
			}
			snHex[i+2] = (byte) ((highByte << 4) | lowByte);
		}
		
		return snHex;
		
	}

}
