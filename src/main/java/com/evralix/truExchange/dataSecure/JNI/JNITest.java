/*
 * Command-line driver for the native wrappers. main runs only doit, which opens a cipher from four
 * arguments and looks up key id 42. The other methods show the stream classes and a record
 * re-encryption loop.
 */
package com.evralix.truExchange.dataSecure.JNI;

import com.evralix.nbutilities.EvraLixException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNITest {

	/**
	 * An EvraLixException is printed with its cause via GetExtendedMessage; any other exception
	 * prints only its message.
	 */
	public static void main(String[] args) {
		
		try {
			JNITest theTest = new JNITest();
			theTest.doit(args);
		} catch (EvraLixException e) {
			System.out.println(e.GetExtendedMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
		
	public void doit(String[] args) throws EvraLixException {
		
		if (args.length < 5) 
			throw new EvraLixException("Invalid parms: specify user, password, resource, configPath, data");
		
		EvraLixCipher nbds = new EvraLixCipher(args[0],args[1],args[2],args[3]);
		
		nbds.GetKey(42);
		
	}
		
	/**
	 * Reads the input file in chunks of up to 1024 bytes, encrypts each with AES-128 code 4, no
	 * encoding and no translation, then calls Final once after the input is exhausted.
	 */
	public void doit2() throws EvraLixException, IOException {
				
		FileOutputStream fStream = new FileOutputStream("javaencrypted.txt");
		
		EvraLixEncryptedStream eStream = new EvraLixEncryptedStream("SAMPLEUSER", fStream,"",EvraLixAlgorithm.TA_AES128_CBCPadIV16,EvraLixAlgorithm.TE_NOENCODING,EvraLixAlgorithm.NO_TRANSLATE);
		
		byte[] inputArray = new byte[1024];
		FileInputStream inStream = new FileInputStream("c:\\temp\\DCCGECDP.6");
		
		int readLen;
		
		while ((readLen = inStream.read(inputArray)) > 0) {
			eStream.Update(inputArray,0,readLen);			
		}
		
		eStream.Final();		
		
	}
	
	/**
	 * One Update call drives the decryption from javaencrypted.txt into javadecrypted.txt.
	 */
	public void doit3() throws EvraLixException, IOException {
		
		FileInputStream inStream = new FileInputStream("javaencrypted.txt");
		FileOutputStream outStream = new FileOutputStream("javadecrypted.txt"); 

		EvraLixDecryptedStream dStream = new EvraLixDecryptedStream(inStream,outStream,"<password>","",EvraLixAlgorithm.NO_TRANSLATE);
		
		dStream.Update();
		
	}

	/**
	 * Rewrites a file of fixed 426-byte records: the 64-byte field at offset 362 is decrypted with
	 * one cipher context, normalized, re-encrypted with a second context and written back in
	 * place.
	 */
	public void doit4(String[] args) throws EvraLixException, IOException {
		
		if (args.length < 2) 
			throw new EvraLixException("Invalid parms: specify input and output file names");

		
		FileInputStream inStream = new FileInputStream(args[0]);
		FileOutputStream outStream = new FileOutputStream(args[1]); 
		
		EvraLixCipher nbCipher = new EvraLixCipher("oracle","<password>","NONSHADOW",null);
		EvraLixCipher nbCipher2 = new EvraLixCipher("oracle","<password>","NONSHADOW",null);
		
		byte[] inBuf = new byte[426];
		
		byte[] cipherText = new byte[64];
		byte plainText[] = null;
		byte encryptText[] = null;

		int readLen;		

		// Only full records are handled; a short final read ends the loop and its bytes are not
		// written.
		while ((readLen = inStream.read(inBuf)) == 426) {
			
			// Bytes 362 to 425, the last 64 of each record.
			System.arraycopy(inBuf, 362, cipherText, 0, 64);
			
			plainText = nbCipher.DecryptByteArray(cipherText);
			
			// '@' becomes a space; every other byte loses its top two bits, so 0xF1 becomes 0x31.
			for (int i = 0; i < plainText.length; ++i) {
				if (plainText[i] == '@')
					plainText[i] = ' ';
				else 
					plainText[i] &= ~0xC0;
			}
			// Each character is replaced with '*', so only the field length is shown.
			System.out.println("Auth code: " + new String(plainText).replaceAll("(?s).", "*"));
			
			encryptText =  nbCipher2.EncryptByteArray(plainText);

			// Writes the whole new ciphertext back at offset 362 before the full record is
			// written.
			System.arraycopy(encryptText, 0, inBuf, 362, encryptText.length);

			outStream.write(inBuf);
			
		}


			
	}  

}
