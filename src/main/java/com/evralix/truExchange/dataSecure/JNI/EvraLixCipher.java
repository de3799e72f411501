/*
 * Thin wrapper over a native field-level cipher context. A constructor opens the context, whose
 * handle every later call passes back, except hashing, which needs none. Terminate closes the
 * context and zeroes the handle, and finalize uses that zero to skip a second close. All
 * encryption, decryption, key lookup and shadow operations run in the native library loaded when
 * the class is first initialized.
 */
package com.evralix.truExchange.dataSecure.JNI;

import com.evralix.nbutilities.EvraLixException;

public class EvraLixCipher {
	
    static {
        // Loaded once per class initialization; a missing library fails class loading before any
        // constructor runs.
        System.loadLibrary("tssdk");
    }
    
	/**
	 * Native context handle; zero means not opened or already terminated.
	 */
	private long tsCtx = 0;
	private String uid;
	private String rsc;
	private String cfgPath;
	/**
	 * Only stored and returned here; no method of this class reads it.
	 */
	private Boolean isMasked = false;
	
	/**
	 * Entry points implemented by the loaded native library; their names must match its exported
	 * symbols.
	 */
	native long JNIFldInit(String userId, String password, String resource, String configPath);
	native void JNIFldTerm(long tsCtx);
	native byte[] JNIFldDec(long tsCtx, byte[] cipherText);
	native byte[] JNIFldEnc(long tsCtx, byte[] plainText);
	native EvraLixKey JNIGetKey(long tsCtx, int keyId);
	native EvraLixKey JNIGetKeyByRelativeId(long tsCtx, int keyId);
	native byte[] JNIHashData(String alg, byte[] data);
	native byte[] JNIFldDecRaw(long tsCtx, byte[] cipherText, int relKeyId, byte[] iv);
	native byte[] JNIShadDec(long tsCtx, byte[] cipherText);
	native byte[] JNIShadEnc(long tsCtx, byte[] plainText);
	native byte[] JNIShadLok(long tsCtx, byte[] plainText);
		
	public String GetUserId() {
		return uid;
	}
	public String GetResource() {
		return rsc;
	}
	public String GetConfigPath() {
		return cfgPath;
	}
	public Boolean IsMasked() {
		return isMasked;
	}
	public void SetMasked(Boolean masked) {
		isMasked = masked;
	}
	public EvraLixCipher(String userId, String password, String resource, String configPath) throws EvraLixException {	
    	
		uid = userId;
		rsc = resource;
		cfgPath = configPath;
		
		tsCtx = JNIFldInit(uid,password,rsc,cfgPath);
	}
	/**
	 * Opens a context with only a resource, passing null for user, password and config path, so
	 * the stored user id and config path stay null.
	 */
	public EvraLixCipher(String resource) throws EvraLixException {
		
		rsc = resource;
		tsCtx = JNIFldInit(null,null,rsc,null);
		
	}
	
	/**
	 * Calls after this pass a zero handle to native code.
	 */
	public void Terminate() {
		
		JNIFldTerm(tsCtx);
		tsCtx = 0;
		
	}
	public byte[] DecryptByteArray(byte[] cipherText) throws EvraLixException {
		
		return JNIFldDec(tsCtx, cipherText);
		
	}
	public byte[] EncryptByteArray(byte[] plainText) throws EvraLixException {
		
		return JNIFldEnc(tsCtx, plainText);
		
	}
	public EvraLixKey GetKey(int keyId) throws EvraLixException {
		
		return JNIGetKey(tsCtx, keyId);
		
	}
	
	public EvraLixKey GetKeyByRelativeId(int keyId) throws EvraLixException {
		
		return JNIGetKeyByRelativeId(tsCtx, keyId);
		
	}
	
	/**
	 * Uses no context, so it does not depend on Terminate having been called or not.
	 */
	public byte[] HashByteArray(String alg, byte[] data) throws EvraLixException {
		
		return JNIHashData(alg, data);
		
	}
	
	public byte[] DecryptByteArrayRaw(byte[] cipherText, int relKeyId, byte[] iv) throws EvraLixException {
		
		return JNIFldDecRaw(tsCtx, cipherText, relKeyId, iv);
		
	}
	
	public byte[] ShadowDecryptByteArray(byte[] cipherText) throws EvraLixException {
		
		return JNIShadDec(tsCtx, cipherText);
		
	}
	
	public byte[] ShadowEncryptByteArray(byte[] plainText) throws EvraLixException {
		
		return JNIShadEnc(tsCtx, plainText);
		
	}
	
	public byte[] ShadowLookup(byte[] plainText) throws EvraLixException {
		
		return JNIShadLok(tsCtx, plainText);
		
	}
	
	/**
	 * Only a nonzero handle is released, so an object already terminated is not closed twice.
	 */
	public void finalize() {
		
		if (tsCtx != 0)
			Terminate();
		
	}
}
