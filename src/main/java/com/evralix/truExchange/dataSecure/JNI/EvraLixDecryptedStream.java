/*
 * Decrypts from an input stream to an output stream through native code. The constructor hands
 * both streams, two 1024-byte buffers, the password, config path and translation code to the
 * native side and keeps the returned handle. Update then runs the native processing on that
 * handle.
 */
package com.evralix.truExchange.dataSecure.JNI;

import com.evralix.nbutilities.EvraLixException;

import java.io.InputStream;
import java.io.OutputStream;

public class EvraLixDecryptedStream {
		
    static {
        System.loadLibrary("pciint");
    }
    
	private long mDecryptedStream = 0;
	private String mPassword;
	private String mConfigPath;
	private EvraLixAlgorithm mToEbcdic;
	private InputStream mIStream;
	private OutputStream mOStream;
	/**
	 * Buffers are created with the object and passed by reference at init, so native code can use
	 * them for every later Update.
	 */
	private byte[] mInputArray = new byte[1024];
	private byte[] mOutputArray = new byte[1024];

	native long JNIDecryptedStream(InputStream iStream, OutputStream oStream, byte[] inputArray, byte[] outputArray, String password, String configPath, int toEbcdic);
	native void JNIDecryptedStreamUpdate(long decryptedStream);
	
	private void InitializeStream(InputStream iStream, OutputStream oStream, String password, String configPath, EvraLixAlgorithm toEbcdic) throws EvraLixException {
		
		mIStream = iStream;
		mOStream = oStream;
		mPassword = password;
		mConfigPath = configPath;
		mToEbcdic = toEbcdic;
				
		// toEbcdic must not be null; its toInt() is read here.
		mDecryptedStream = JNIDecryptedStream(mIStream, mOStream, mInputArray, mOutputArray, mPassword, mConfigPath, mToEbcdic.toInt());
		
	}
	public EvraLixDecryptedStream (InputStream iStream, OutputStream oStream, String password, String configPath, EvraLixAlgorithm toEbcdic) throws EvraLixException {
		
		InitializeStream(iStream,oStream,password,configPath,toEbcdic);
				
	}
	/**
	 * Requires a handle from a successful constructor; how much of the input one call consumes is
	 * decided natively.
	 */
	public void Update() throws EvraLixException {
		
		JNIDecryptedStreamUpdate(mDecryptedStream);
				
	}
}
