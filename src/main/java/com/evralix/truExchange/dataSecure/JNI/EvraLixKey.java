/*
 * Holder for a key id, type and key bytes, filled by the native key lookups in EvraLixCipher.
 */
package com.evralix.truExchange.dataSecure.JNI;

public class EvraLixKey {
	
	private int keyId;
	private int keyType;
	private byte[] key;
	
	public int GetKeyId() {
		return keyId;
	}
	public int GetKeyType() {
		return keyType;
	}
	public byte[] GetKey() {
		return key;
	}
	public void SetKeyId(int kId) {
		keyId = kId;
	}
	public void SetKeyType(int kType) {
		keyType = kType;
	}
	/**
	 * Stores the array reference given; GetKey returns that same array.
	 */
	public void SetKey(byte[] k) {
		key = k;
	}
	public EvraLixKey() {
		keyId = 0;
		keyType = 0;
		key = null;
	}
	public EvraLixKey(int kId, int kType, byte[] k) {
		keyId = kId;
		keyType = kType;
		key = k;
	}

}
