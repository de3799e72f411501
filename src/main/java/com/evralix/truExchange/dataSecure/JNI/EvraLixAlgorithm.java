/*
 * Typed constants whose toInt() codes are handed to the native stream classes. Codes repeat across
 * groups and within one: TO_ASCII and TO_EBCDIC both map to 1, so only the int reaches native
 * code, not which constant was chosen.
 */
package com.evralix.truExchange.dataSecure.JNI;

public class EvraLixAlgorithm {
	
	/**
	 * Declared above the constants so it is already 1 when their constructors run in textual
	 * order; each instance takes the next number.
	 */
	private static int enumCount = 1;
	private int enumVal;
	private int algorithm;
	
	private EvraLixAlgorithm(int alg) {
		
		algorithm = alg;
		enumVal = enumCount;
		enumCount++;
		
	}
	
	public int toInt() {
		
		return algorithm;
		
	}
	
	public static final EvraLixAlgorithm TA_DES_EDE3_CBCPadIV8 = new EvraLixAlgorithm(0);
	public static final EvraLixAlgorithm TA_AES128_CBCPadIV16 = new EvraLixAlgorithm(4);
	public static final EvraLixAlgorithm TA_AES192_CBCPadIV16 = new EvraLixAlgorithm(5);
	public static final EvraLixAlgorithm TA_AES256_CBCPadIV16 = new EvraLixAlgorithm(6);
	
	/**
	 * Encoding codes are passed as the filter algorithm in EvraLixEncryptedStream.
	 */
	public static final EvraLixAlgorithm TE_NOENCODING = new EvraLixAlgorithm(0);
	public static final EvraLixAlgorithm TE_BASE64ENCODING = new EvraLixAlgorithm(1);
	
	public static final EvraLixAlgorithm NO_TRANSLATE = new EvraLixAlgorithm(0);
	public static final EvraLixAlgorithm TO_ASCII = new EvraLixAlgorithm(1);
	public static final EvraLixAlgorithm TO_EBCDIC = new EvraLixAlgorithm(1);
	
}
