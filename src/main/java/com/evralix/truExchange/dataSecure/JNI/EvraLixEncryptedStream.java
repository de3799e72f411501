/*
 * Encrypts written plaintext into an output stream through native code. The constructor passes the
 * certificate alias, stream, a 1024-byte output buffer, config path and three algorithm codes to
 * native code and keeps the returned handle. Callers then feed data with either Update form and
 * finish with Final, the order JNITest.doit2 uses. The same native library as the decrypting
 * stream is loaded.
 */
package com.evralix.truExchange.dataSecure.JNI;

import com.evralix.nbutilities.EvraLixException;

import java.io.OutputStream;

public class EvraLixEncryptedStream {
	
    static {
        System.loadLibrary("pciint");
    }
    
	private long mEncryptedStream = 0;
	private String mCertAlias;
	private String mConfigPath;
	private EvraLixAlgorithm mAlgorithm;
	private EvraLixAlgorithm mFilterAlgorithm;
	private EvraLixAlgorithm mToAscii;
	private OutputStream mOStream;
	/**
	 * Passed to native code at init and reused for every later call on this stream.
	 */
	private byte[] mOutputArray = new byte[1024];

	native long JNIEncryptedStream(String certAlias, OutputStream oStream, byte[] outputArray, String configPath, int algorithm, int filterAlgorithm, int toAscii);
	native void JNIEncryptedStreamUpdate(long encryptedStream, byte[] plainText);
	/**
	 * Lets a caller pass only the first length bytes of a reused read buffer, as doit2 does with
	 * the byte count from each read.
	 */
	native void JNIEncryptedStreamUpdateWithOffset(long encryptedStream, byte[] plainText, int offset, int length);
	native void JNIEncryptedStreamFinal(long encryptedStream);
	
	private void InitializeStream(String certAlias, OutputStream oStream, String configPath, EvraLixAlgorithm algorithm, EvraLixAlgorithm filterAlgorithm, EvraLixAlgorithm toAscii) throws EvraLixException {
		
		mCertAlias = certAlias;
		mOStream = oStream;
		mConfigPath = configPath;
		mAlgorithm = algorithm;
		mFilterAlgorithm = filterAlgorithm;
		mToAscii = toAscii;
		
		mEncryptedStream = JNIEncryptedStream(mCertAlias, mOStream, mOutputArray, mConfigPath, mAlgorithm.toInt(), mFilterAlgorithm.toInt(), mToAscii.toInt());
		
	}
	public EvraLixEncryptedStream (String certAlias, OutputStream oStream, String configPath, EvraLixAlgorithm algorithm, EvraLixAlgorithm filterAlgorithm, EvraLixAlgorithm toAscii) throws EvraLixException {
		
		InitializeStream(certAlias, oStream, configPath, algorithm, filterAlgorithm, toAscii);
				
	}
	/**
	 * Defaults to code 6 (TA_AES256_CBCPadIV16) and filter code 1 (TE_BASE64ENCODING).
	 */
	public EvraLixEncryptedStream (String certAlias, OutputStream oStream, String configPath, EvraLixAlgorithm toAscii) throws EvraLixException {
		
		InitializeStream(certAlias, oStream, configPath, EvraLixAlgorithm.TA_AES256_CBCPadIV16, EvraLixAlgorithm.TE_BASE64ENCODING, toAscii);		
	
	}
	public void Update(byte[] plainText) throws EvraLixException {
		
		JNIEncryptedStreamUpdate(mEncryptedStream,plainText);
				
	}
	public void Update(byte[] plainText, int offset, int length) throws EvraLixException {
		
		JNIEncryptedStreamUpdateWithOffset(mEncryptedStream,plainText,offset,length);
				
	}
	/**
	 * Called after all Update calls; JNITest issues no Update after it.
	 */
	public void Final() throws EvraLixException {
		
		JNIEncryptedStreamFinal(mEncryptedStream);
		
	}

}
