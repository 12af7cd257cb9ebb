/*
 * Encrypts a file with Blowfish, using a key taken straight from a pass phrase's bytes, and
 * streams the data through a CipherOutputStream in 1024-byte blocks. writeNewKey writes a freshly
 * generated random Blowfish key to a file instead. Errors are printed, logged or ignored, so
 * callers receive no exception.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

public class FileEncryptor {

	private static final String loggerClassName = "com.velronia.k.e.JB";
	private static final String ALGORITHM = "Blowfish";

	private SecretKey deriveKey(String passPhrase) {
		// The pass phrase bytes become the key unhashed, in the platform default charset, so the
		// phrase must have a length Blowfish accepts or cipher.init throws.
		byte[] secretKeyBytes = passPhrase.getBytes();
		return new SecretKeySpec(secretKeyBytes, ALGORITHM);
	}


	private void encryptFile(File inputFile, File outputFile, String passPhrase) {

		byte[] raw = deriveKey(passPhrase).getEncoded();
		SecretKeySpec key = new SecretKeySpec(raw, ALGORITHM);
		try {
			// With only the algorithm name given, the provider chooses the default mode and
			// padding.
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			pump(cipher,
				new BufferedInputStream(new FileInputStream(inputFile)),
				new BufferedOutputStream(new FileOutputStream(outputFile)));
			System.out.println(StringDecoder.decode(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean writeNewKey(File keyFile) {
		SecretKey key;
		try {
			key = KeyGenerator.getInstance(ALGORITHM).generateKey();
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log3(PerfLog.ERROR,  loggerClassName, StringDecoder.decode(""));
			// false means the Blowfish generator is unavailable; otherwise the result is whatever
			// FileUtils2.writeBytes reports.
			return false;
		}
		return FileUtils2.writeBytes(keyFile, key.getEncoded());
	}

	public void pump(Cipher cipher, InputStream in, OutputStream out) {
		byte[] block = new byte[1024];

		int readCount;
		try {
			// Every write now goes through the cipher; the close below runs the final cipher step
			// that emits the last padded block, so output written without it is incomplete.
			out = new CipherOutputStream(out, cipher);
			// read returns -1 only at end of stream, which ends the loop.
			while ((readCount = in.read(block)) >= 0) {
				out.write(block, 0, readCount);
			}
			out.close();
		} catch (IOException e) {
		}
	}

	static public void main(String args[]) throws Exception {
		FileEncryptor encFile = new FileEncryptor();
		encFile.encryptFile(new File(StringDecoder.decode("")),
				new File(StringDecoder.decode("")), StringDecoder.decode(""));
	}
}
