/*
 * Runs FileCipher round trips as JUnit 3 tests. Byte arrays go through the static encrypt and
 * decrypt helpers, an in-memory stream goes through an encrypting output stream and a decrypting
 * input stream, files are encrypted in place and decrypted back, and strings are checked through
 * the URL-safe encoding. Fixture files and passwords come from decoded strings, so the file tests
 * depend on those files existing on the machine that runs them.
 */
package com.velronia.util;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.velronia.errors.CodedException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CipherStreamTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * The string is turned into platform-default bytes, encrypted and decrypted with one password,
	 * then rebuilt and compared to the expected text.
	 */
	public void testCipherRoundTrip(){
		String pwd = StringDecoder.decode("");
		String str = StringDecoder.decode("");

		try {
			byte[] input = str.getBytes();
			byte[] output = FileCipher.encryptBytes(input, pwd);
			
			byte[] siht = FileCipher.decryptBytes(output, pwd);

			String soutput = new String(siht);
			assertEquals(StringDecoder.decode("") ,soutput);
			// The clear and cipher lengths are only printed and never asserted, so any size
			// overhead from the cipher passes.
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(input.length)
			.append(StringDecoder.decode("")).append(output.length).toString());			
		} catch (CodedException e) {
			fail(e.getMessage());
		}
	}
	
	public void testStreamRoundTrip(){
		String password = "";
		try {
			
			String inputString = FileUtils2.readFileToString(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A cipher built with the flag set encrypts the stream, and eos is closed before out
			// is read, so the cipher bytes are taken only after the stream is finished.
			FileCipher fc = new FileCipher(true);
			OutputStream eos = fc.encryptOutputStream(out, password);
			eos.write( inputString.getBytes(StandardCharsets.UTF_8));
			eos.close();
			byte[] outputCipher = out.toByteArray();

			
			ByteArrayInputStream bais = new ByteArrayInputStream(outputCipher);
			// A new FileCipher decrypts the stream, so the round trip cannot depend on state left
			// in the instance that encrypted it.
			fc = new FileCipher(true);
			InputStream dis = fc.decryptInputStream(bais, password);
			String outputString =  FileUtils2.readStreamToString(dis);
			
			assertEquals(inputString, outputString);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(inputString.length())
					.append(StringDecoder.decode("")).append(outputCipher.length).toString());			

		} catch (IOException e) {
			// The exception is only printed, so an IOException ends this test without a failure.
			e.printStackTrace();
		}
	}

	
	/**
	 * Decrypts one fixture file twice. The first call must succeed and return content holding a
	 * marker string. The second call, with the second password, must throw CodedException; if it
	 * returns instead, fail() runs.
	 */
	public void testFileContent(){
		File inputFile = new File(StringDecoder.decode(""));
		FileCipher fc = new FileCipher();
		String content = null;
		try {
			content = fc.decryptFileToString( inputFile, StringDecoder.decode(""));
			// If the first decrypt throws, the trace is printed and the test still goes on to the
			// second call.
			assertTrue(content.contains(StringDecoder.decode("")));
		} catch (CodedException e) {
			e.printStackTrace();
		}
		try {
			fc.decryptFileToString( inputFile, StringDecoder.decode(""));
			fail(StringDecoder.decode(""));
		} catch (CodedException e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void testEncodeDecode() {
		String input = StringDecoder.decode("");
		// The result is compared with a fixed expected string, so encryptUrlSafe must give the
		// same output for the same input each time, and decryptWithSuffix must turn it back into
		// the input.
		String encoded = FileCipher.encryptUrlSafe(input);
		assertEquals(StringDecoder.decode(""), encoded);
		try {
			assertEquals(input, FileCipher.decryptWithSuffix(encoded));
		} catch (CodedException e) {
			e.printStackTrace();
		}
	}
	
	public void testDecode() {
		String encoded = StringDecoder.decode("");
		try {
			assertEquals("", FileCipher.decryptWithSuffix(encoded));
		} catch (CodedException e) {
			e.printStackTrace();
		}
	}	

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Two work files are rewritten with fixture text, then encrypted and decrypted in place by
	 * ciphers built with and without the flag, in both orders. Each call must return 1, and the
	 * file must end at its original length. A clear file is then encrypted, probed for status,
	 * decrypted once with a password that gives -4 and once with the right one, and must come back
	 * with the same modification time, length and digest.
	 */
	public void testFileEncryption() {
		File clearFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File clearFile2 = new File(StringDecoder.decode(""), StringDecoder.decode(""));		
		File cipherFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File cipherFile2 = new File(StringDecoder.decode(""), StringDecoder.decode(""));		
		try {
			long lastmodified = clearFile.lastModified();
			long length = clearFile.length();
			String md5 = DigestUtil.hashFile(clearFile);
			// The returned instance is not used; only the call is made.
			TempFileFactory.getInstance();
			// Deleting and rewriting the cipher files gives every run the same clear starting
			// text, even if an earlier run left them encrypted.
			if (cipherFile.exists()) {
				cipherFile.delete();
			}
			FileUtils2.writeStringToFile(cipherFile, StringDecoder.decode(""));
			if (cipherFile2.exists()) {
				cipherFile2.delete();
			}
			FileUtils2.writeStringToFile(cipherFile2, StringDecoder.decode(""));
			
			FileCipher fc;
			
			// Begin tests
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
			
			// This baseline is taken after the rewrite, and both later length checks expect
			// decryption to restore exactly this size.
			long origFileLen = cipherFile.length();
			
			// 1 - Encrypt file with a cipher created with the flag set
			fc = new FileCipher(true);
			// Encrypting with a flagged cipher and decrypting with a default one, and later the
			// reverse, checks that each kind reads what the other wrote.
			assertEquals(1, fc.encryptFile(cipherFile, StringDecoder.decode("")));
			
			// 2 - Decrypt it with a default cipher
			fc = new FileCipher();
			assertEquals(1, fc.decryptFile(cipherFile, StringDecoder.decode("")));

			// 2b - File length should be the same as before encryption
			assertEquals(origFileLen, cipherFile.length());
			
			// 3 - Encrypt
			fc = new FileCipher();
			assertEquals(1, fc.encryptFile(cipherFile, StringDecoder.decode("")));
			// 3b - Decrypt with a cipher created with the flag set
			fc = new FileCipher(true);
			assertEquals(1, fc.decryptFile(cipherFile, StringDecoder.decode("")));
			// 3c - File length should be the same as before encryption
			assertEquals(origFileLen, cipherFile.length());
			
			// 4 - Encrypt the second file
			fc = new FileCipher();			
			assertEquals(1, fc.encryptFile(cipherFile2, ""));

			// 5 - Encrypt, check the password and the encryption state, then decrypt
			fc = new FileCipher();			
			assertEquals(1, fc.encryptFile(clearFile, ""));
			
			// fileStatus gives 1 for clearFile with the password it was encrypted with, 2 with the
			// decoded password, and 0 for clearFile2, which this test never encrypts. statusOf
			// takes no password and gives 1 and 0 for the same two files.
			assertEquals(1, fc.fileStatus(clearFile, ""));
			assertEquals(2, fc.fileStatus(clearFile, StringDecoder.decode("")));
			assertEquals(0, fc.fileStatus(clearFile2, StringDecoder.decode("")));
			assertEquals(1, fc.statusOf(clearFile));
			assertEquals(0, fc.statusOf(clearFile2));			
			
			// The -4 result must leave the file encrypted, so the next call, using the password it
			// was encrypted with, still decrypts it.
			assertEquals(-4, fc.decryptFile(clearFile, StringDecoder.decode("")));
			assertEquals(1, fc.decryptFile(clearFile, ""));
			
			// Make sure that decrypting the file back brings back the original modified date
			assertEquals(lastmodified, clearFile.lastModified());
			assertEquals(length, clearFile.length());
			// Compare the digest of the clear file
			assertEquals(md5, DigestUtil.hashFile(clearFile));
		} catch (Exception e) {
			// Assertion failures are Errors and pass through this catch unchanged; only exceptions
			// are turned into fail() here.
			fail(e.getMessage());
		}
		
	}
	
}
