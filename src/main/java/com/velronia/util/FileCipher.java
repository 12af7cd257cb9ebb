/*
 * Encrypts and decrypts files, streams, byte arrays and short strings with AES, using a key
 * derived from a password. The 256-bit path derives the key through a key factory; the 128-bit
 * path pads or cuts the password bytes to 16. File encryption writes a header (cipher name,
 * password hashCode, key bits, original length, mode) before the ciphertext. Decryption reads that
 * header back through readHeader, checks the hash, and switches key mode to match. convertFile is
 * the central path: derive key, initCiphers into the shared cipher fields, then copyAndEncrypt or
 * decryptCopy, which feed progress counters. The cipher fields, counters, last header and
 * errorMessage are per-instance state shared by all these calls.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.cache3.FileTaskListener;
import com.velronia.cache3.StatusListener;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.zip.PlatformUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

public class FileCipher {

	/**
	 * Number of buffer reads between progress reports; with the 4096-byte buffer that is at most
	 * 300 × 4096 = 1,228,800 bytes between reports.
	 */
	private static final long PROGRESS_INTERVAL = 300;
	private StatusListener listener = null;
	/**
	 * convertFile sets totalLength to the input file length and resets bytesProcessed to 0; both
	 * copy loops add to bytesProcessed, and reportProgress divides one by the other.
	 */
	private long totalLength = 0L;
	private long bytesProcessed = 0L;

	private static final String CIPHER_NAME = "AES";
	private static final String ALGORITHM = "AES"; 
	private static final String CHARSET = "";
	/**
	 * Shared by copyAndEncrypt and decryptCopy, so two conversions must not run on one instance at
	 * the same time.
	 */
	private byte[] buffer = new byte[4096];

	/**
	 * encryptWithSuffix appends this value and decryptWithSuffix requires and strips it, so
	 * changing it makes earlier outputs fail the suffix check.
	 */
	public static String SUFFIX = "";


	/**
	 * Set by initCiphers when cipher setup throws, and checked by convertFile right after
	 * initCiphers; nothing in this class sets it back to null, so it stays set for later calls on
	 * the same instance.
	 */
	private String errorMessage = null;

	int version = 19;

	/**
	 * Reads flag/value pairs, then runs one action and returns; the actions are checked in this
	 * order: decode text, encode text, list header, create key file, and finally convert
	 * inputFile. With fewer than two arguments it only prints usage.
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			printUsage();
			return;
		}

		String keyFile = null ;		
		String inputFile = null ;
		String outputFile = null ;
		String password = null ;
		boolean encrypt = true ;		
		boolean createKeyFile = false ;
		boolean listHeader = false ;
		boolean encodeText = false;
		boolean decodeText = false;
		
		// Default passed to the text encode/decode helpers; a flag can replace it, and
		// FileUtils2.parseInt receives 16 alongside the raw value.
		int transformPadding = 16;

		String argValue = null ;
		// Each value-taking flag consumes the next argument with ++i, but only when one exists;
		// otherwise the comparison fails and the remaining branches are tried.
		for (int i = 0; i < args.length; i++ ) {
			argValue = args[i];
			if (argValue.startsWith("")) {
				// Process the flags

				if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length ) {
					inputFile = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					// The mode value must equal one of two decoded words; the first sets encrypt,
					// the second keeps it false, and anything else prints an error and stops.
					encrypt = args[++i].equals(StringDecoder.decode("")) ? true : false;
					if (!encrypt) {
						if (args[i].equals(StringDecoder.decode(""))){
							encrypt = false;
						}else {
							System.err.println(StringDecoder.decode(""));
							return;

						}
					}
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					keyFile = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					password = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					listHeader = true;
					inputFile = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					encodeText = true;
					password = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					decodeText = true;
					password = args[++i];
				}  else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {
					outputFile = args[++i];
				} else if (argValue.equals(StringDecoder.decode("")) && i + 1 < args.length) {					
					transformPadding = FileUtils2.parseInt(args[++i], 16);
				} else if (argValue.equals(StringDecoder.decode(""))) {
					createKeyFile = true;

				} else {
					System.out.println(StringDecoder.decode("") + argValue);
					return;
				}
			}
		}
		
		// These checks return, so when several action flags are given only the first matching
		// action runs.
		if (decodeText && password != null && password.length() > 0) {
			System.out.println(FileUtils2.decodeText(password, transformPadding));
			return;
		}
		if (encodeText && password != null && password.length() > 0) {
			System.out.println(FileUtils2.encodeText(password, transformPadding));
			return;
		}

		if (listHeader && inputFile != null && inputFile.length() > 0) {			
			FileCipher jb = new FileCipher();
			try {
				// Passes key hash 0, so matchesKey is not used here; only the stored header fields
				// are printed.
				Header header =  jb.readHeader(0, new BufferedInputStream(new FileInputStream(inputFile)));
				if (!header.valid) {
					System.out.println(StringDecoder.decode(""));
				}else {
					System.out.println(StringDecoder.decode("") + header.keyHash);
					System.out.println(StringDecoder.decode("") + header.keyBits);
					System.out.println(StringDecoder.decode("") + header.originalLength);
					System.out.println(StringDecoder.decode("") + header.mode);
				}


				return;

			} catch (Exception e) {
				System.out.println(e.getMessage());				
				return;
			}		
		}


		if (createKeyFile && keyFile != null && keyFile.length() > 0) {
			if (FileCipher.createKeyFile(new File(keyFile))) {
				System.out.println(StringDecoder.decode("") + keyFile);
			}else {
				System.err.println(StringDecoder.decode(""));
			}        

			return;
		}

		// An explicit password takes precedence; the key file contents serve as the password only
		// when none was given.
		if (password == null && keyFile != null) {
			try {
				password = FileUtils2.readFile(keyFile);
			}catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}        
		}

		try {

			File tempFile = null;
			// Without an output path the result goes to a temporary file whose content is printed,
			// which shows decrypted text on the console.
			if (outputFile == null || outputFile.isEmpty()) {
				tempFile = TempFileFactory.getInstance().createTempFile();
				outputFile = tempFile.getAbsolutePath();
			}

			new FileCipher().processPaths(inputFile, outputFile, password, encrypt);

			if (tempFile != null && tempFile.exists()) {
				String msg = FileUtils2.readFileContent(tempFile);
				System.out.println();
				System.out.println(msg);
				System.out.println();
			}
			System.out.println(StringDecoder.decode(""));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (CodedException e) {
			// convertFile throws code 1 when the header is missing or invalid; code 2 (key hash
			// mismatch) reaches the generic message branch.
			if (e.getErrorCode() == 0) {
				System.err.println(inputFile + StringDecoder.decode(""));				
			} else if (e.getErrorCode() == 1) {
				System.err.println(StringDecoder.decode(""));				
			}else{
				System.err.println(e.getMessage());
			}
		}

	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));		
	}

	public FileCipher() {
		this.listener = null;
	}

	/**
	 * Falls back to the 128-bit path when the value from PlatformUtils.getConfiguredTimeout() is
	 * below 162, logging the change.
	 */
	public FileCipher(boolean useAes256) {
		this.listener = null;
		this.useAes256 = useAes256;

		// Do not use AES 256 if the Java version is not adequate. 
		int JAVA_VERSION = PlatformUtils.getConfiguredTimeout();
		if (useAes256 && JAVA_VERSION < 162) {
			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));
			this.useAes256 = false;
		}
	}
	/**
	 * The listener receives progress from reportProgress; useAes256 keeps its default false here.
	 */
	public FileCipher(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Decrypts the file in place and keeps its last modified time.
	 */
	public int decryptFile(File infile, String password) {

		// Returns transformInPlace's codes: 1 success, -2 the converted file could not replace the
		// original, -3 I/O or other failure, -4 header key hash differs.
		return transformInPlace(infile, password, false);
	}

	public int decryptFileTo(File infile, File outfile, String password) {
		// Writes straight into outfile, so on failure outfile may hold partial output; codes match
		// transformInPlace except that -2 cannot occur.
		return transformFile(infile, outfile, password, false);
	}

	/**
	 * Wraps the raw stream with no header handling, so for files written by convertFile the caller
	 * must first consume the header (readHeader reads exactly it). The key mode comes from the
	 * current useAes256 and must match the one used to encrypt.
	 */
	public InputStream decryptInputStream(InputStream in, String password) {
		SecretKey key = null;
		if (useAes256) {
			key = deriveKey(password);	
		}else {
			key = deriveSimpleKey(password);
		}


		initCiphers(key);

		return new CipherInputStream(in, decryptCipher);
	}

	/**
	 * Recurses into subfolders only when asked, and reports a code per file to the listener. A
	 * file is converted only if its status fits the direction: 0 to encrypt, 1 to decrypt. Status
	 * 2 gives -6; all else gives -5, including missing or unreadable files and files already in
	 * the target state.
	 */
	public void processDirectory(FileTaskListener taskListener, File directory, boolean encrypt, String password, boolean includeSubDirectories) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (includeSubDirectories) {
					processDirectory(taskListener, files[i], encrypt, password, includeSubDirectories);
				}
			} else {
				File file = files[i];
				int status = fileStatus(file, password);

				// If processing for encryption and the file is not encrypted  OR
				// If processing for decryption and the file is encrypted
				int code = -1;
				if (	(encrypt && status == 0) || 
						(!encrypt && status == 1)) {
					code = transformInPlace(file, password, encrypt);
				}else if (status == 2) {
					code = -6;
				}else {
					code = -5;
				}

				if (taskListener != null) {
					taskListener.onFile(file, code);
				}

			}
		}

	}

	/**
	 * Does not check for an existing header, so an already encrypted file gets a second header and
	 * a second layer of encryption.
	 */
	public int encryptFile(File infile, String password) {

		return transformInPlace(infile, password, true);
	}

	/**
	 * Unlike convertFile, no header is written; closing the returned stream is needed to flush the
	 * final padded block.
	 */
	public OutputStream encryptOutputStream(OutputStream out, String password) {
		SecretKey key = null;
		if (useAes256) {
			key = deriveKey(password);
		}else {
			key = deriveSimpleKey(password);
		}

		initCiphers(key);

		return new CipherOutputStream(out, encryptCipher);
	}

	/**
	 * Reading the returned stream yields the ciphertext of in, without a header.
	 */
	public InputStream encryptInputStream(InputStream in, String password) {
		SecretKey key = null;
		if (useAes256) {
			key = deriveKey(password);	
		}else {
			key = deriveSimpleKey(password);
		}


		initCiphers(key);

		return new CipherInputStream(in, encryptCipher);
	}

	/**
	 * Uses decryptCipher, so bytes written here are decrypted before they reach out, the inverse
	 * of encryptOutputStream.
	 */
	public OutputStream wrapOutputStream(OutputStream out, String password) {
		SecretKey key = null;
		if (useAes256) {
			key = deriveKey(password);
		}else {
			key = deriveSimpleKey(password);
		}


		initCiphers(key);

		return new CipherOutputStream(out, decryptCipher);
	}

	/**
	 * Returns 1 if the file carries an encryption header, 0 if it does not
	 * and -1 if it is missing or cannot be read.
	 */
	public int statusOf(File infile) {

		// Passing a null password makes fileStatus judge only whether a header is present.
		return fileStatus(infile, null);

	}
	/**
	 * Returns 1 if the file is encrypted (with the provided key when one is given),
	 * 2 if it is encrypted with another key, 0 if it is not encrypted and
	 * -1 if it is missing or cannot be read.
	 * @param infile
	 * @param password
	 * @return
	 */
	public int fileStatus(File infile, String password) {

		// Does the file exists?
		if (!infile.exists()) {
			return -1;
		}

		try
		{
			// With no password the hash stays 0, and only header.valid decides the result.
			int keyHash = 0;
			if (password != null) {
				keyHash = password.hashCode();
			}

			// A failure opening the file surfaces as IOException and yields -1; readHeader itself
			// reports read errors through header.valid instead of throwing.
			InputStream in = new BufferedInputStream(new FileInputStream(infile));			

			Header header = readHeader(keyHash, in);
			in.close();

			// "Status" -> 1 encrypted and matches key, 2 encrypted not matching key, 0 and not encrypted

			if (password != null) {
				if (header.valid) {
					if (header.matchesKey) {
						return 1;
					}else {
						return 2;
					}
				}else {
					return 0;
				}
			} else {
				if (header.valid) {
					return 1;
				}else {
					return 0;
				}
			}

		}
		catch (IOException e)
		{
			PerfLog.logThrowable(PerfLog.ERROR, this, e.getMessage(), e);
			return -1;

		}


	}

	/**
	 * Takes the key hash directly (as convertFile stores password.hashCode()); returns the length
	 * recorded before encryption, or -1 missing, -2 no valid header, -3 hash mismatch, -4 open
	 * failure.
	 */
	public long readOriginalLength(File infile, int keyHash) {


		// Does the file exists?
		if (!infile.exists()) {
			return -1;
		}

		try
		{
			InputStream in = new BufferedInputStream(new FileInputStream(infile));
			Header header = readHeader(keyHash, in);
			in.close();

			if (header.valid) {
				if (header.matchesKey) {
					return header.originalLength;
				}else {
					return -3;//"Header exists and key (hash code) doesn't match.");
				}
			}else {
				return -2;//"File is either not encrypted or has invalid header.");
			}
		}
		catch (IOException e)
		{
			PerfLog.logThrowable(PerfLog.ERROR, this, e.getMessage(), e);
			return-4;

		}


	}
	/**
	 * 
	 * @param infile			File to be verified
	 * @param providedHashCode	Provided hashCode to be matched
	 * 
	 * 1	Matches
	 * -1	Does not match
	 * -2	File does not exists
	 * -3	Header does not exists	NOT ENCRYPTED
	 * -100	Error while reading the file
	 */
	public int verifyFile(File infile, int providedHashCode) {

		// Any Throwable, not just I/O errors, is logged and mapped to -100.
		try {
			int resultCode = 0;
			// Does the file exists?
			if (infile == null || !infile.exists()) {
				resultCode = -2;
				return resultCode;
			}


			InputStream  in;
			in = new BufferedInputStream(new FileInputStream(infile));
			Header header = readHeader(providedHashCode, in);
			in.close();

			if (header.valid) {
				if (header.matchesKey) {
					resultCode = 1;
				}else {
					resultCode = -1;
				}
			}else {
				resultCode = -3;
			}

			return resultCode;


		}
		catch (Throwable e)
		{
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + infile + StringDecoder.decode("") + e.getMessage());
			return -100;

		}

	}

	/**
	 * Decrypts a copy in a temporary file so fileToDecode is left unchanged; any status other than
	 * 1 deletes the copy and throws with the status in the message.
	 */
	public String decryptFileToString(File fileToDecode,  String password) throws CodedException {

		File tempFile = TempFileFactory.getInstance().createTempFile();

		if (!FileOpsTool.createFileOps().copyFile(fileToDecode, tempFile)) {
			throw new CodedException(StringDecoder.decode(""));

		}

		int statusCode = decryptFile(tempFile, password);
		if (statusCode == 1) {
			try {
				String content = FileUtils2.readFileContent(tempFile);
				tempFile.delete();
				return content;
			} catch (IOException e) {
				throw new CodedException(StringDecoder.decode("") + e.getMessage());
			}

		}else {
			tempFile.delete();
			throw new CodedException(StringDecoder.decode("") + statusCode);
		}
	}

	/**
	 * A missing input prints a message and returns without an exception, so main still goes on to
	 * its final message.
	 */
	public void processPaths(
			String inputPath, 
			String outputPath, 
			String password, 
			boolean encrypt) throws IOException, CodedException {


		File fin = new File(inputPath);

		if (!fin.exists()){
			System.err.println(StringDecoder.decode("") + inputPath + StringDecoder.decode(""));
			return;
		}		

		File fout  = new File(outputPath);

		convertFile(fin, fout, password, encrypt);
	}

	/**
	 * Converts into a temporary file first, so the original is only touched after conversion
	 * succeeds; the result then replaces infile and its modification time is restored.
	 */
	private int transformInPlace(File infile, String password, boolean encrypt) {
		File tempFile = TempFileFactory.getInstance().createTempFile();
		String operation = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");
		try {
			convertFile(infile, tempFile, password, encrypt);

			// The original modification time is restored once the result replaces the file
			long lastModified = infile.lastModified();
			// The original stays in its folder under another name until the result has replaced it
			File original = new TempFileFactory(infile.getAbsoluteFile().getParentFile()).createTempFile(infile.getName(), false, null);
			// The reserved placeholder is deleted so the rename has a free target; if either step
			// fails, infile is unchanged, the converted temp file is left as is, and -2 is
			// returned.
			if (original.delete() && infile.renameTo(original)) {
				if (FileOpsTool.createFileOps().moveFile(tempFile, infile)) {
					original.delete();
					infile.setLastModified(lastModified);
					PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + infile);
					return 1;
				}
				// The move failed, so the original is renamed back to its own name before -2 is
				// returned.
				original.renameTo(infile);
				PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + infile);
				return -2;
			}
			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + infile);
			return -2;
		} catch (IOException e) {
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		} catch (CodedException e) {
			// Code 2 comes from convertFile when the stored key hash differs from the password's
			// and maps to -4; every other coded failure maps to -3.
			if (e.getErrorCode() == 2) {
				String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				PerfLog.log(PerfLog.ERROR, this, msg);
				PerfLog.log(PerfLog.DEBUG, "", msg);
				return -4;
			}
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		} catch (Throwable e) {
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		}
	}

	/**
	 * Same exception-to-code mapping as transformInPlace, without the in-place swap.
	 */
	private int transformFile(File infile, File outfile, String password, boolean encrypt) {
		String operation = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");
		try {
			convertFile(infile, outfile, password, encrypt);
			return 1;
		} catch (IOException e) {
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		} catch (CodedException e) {
			if (e.getErrorCode() == 2) {
				String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				PerfLog.log(PerfLog.ERROR, this, msg);
				PerfLog.log(PerfLog.DEBUG, "", msg);
				return -4;
			}
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		} catch (Throwable e) {
			String msg = StringDecoder.decode("") + operation + StringDecoder.decode("") + e.getMessage();
			PerfLog.log(PerfLog.ERROR, this, msg);
			PerfLog.log(PerfLog.DEBUG, "", msg);
			return -3;
		}
	}

	/**
	 * PBKDF-style derivation: the salt field, 65536 iterations and a 256-bit length. On a factory
	 * failure it logs and returns null, and initCiphers then fails on the null key and sets
	 * errorMessage.
	 */
	private SecretKey deriveKey(String password) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(StringDecoder.decode(""));
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);	
			SecretKey tmp = factory.generateSecret(spec);
			return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
		} catch (InvalidKeySpecException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}

		return null;
	}
	/**
	 * Builds a 128-bit key from the first 16 bytes of the password's default-charset encoding,
	 * after padding shorter passwords with '0' through FileUtils2.padString. For example, a
	 * 6-character password is padded to 16 characters, giving 16 key bytes. Passwords sharing
	 * their first 16 bytes yield the same key. A null password gives a null key.
	 */
	private SecretKey deriveSimpleKey(String password) {		
		if (password == null) {
			return null;
		}

		int numericPasswordLength = 16;
		if (password.length() < numericPasswordLength) {
			password = FileUtils2.padString(password, numericPasswordLength, '0');
		}

		byte[] raw = password.getBytes();
		byte[] keyBytes = new byte[numericPasswordLength];
		
		for (int i=0; i < numericPasswordLength; i++) {
			keyBytes[i] = raw[i];
		}

		return new SecretKeySpec(keyBytes, ALGORITHM);
	}

	/**
	 * Header layout: writeUTF("AES") takes 5 bytes (2-byte length + 3), followed by hash 4, key
	 * bits 4, original length 8 and mode 4, so 25 bytes precede the ciphertext. On decryption
	 * readHeader consumes exactly these bytes before decryptCopy starts.
	 */
	public void convertFile(
			File infile, 
			File outfile, 
			String password, 
			boolean encrypt) throws IOException, CodedException {		

		SecretKey key = null;
		if (useAes256) {
			key= deriveKey(password);
		}else {
			key = deriveSimpleKey(password);
		}

		initCiphers(key);

		// Cipher setup failures are reported here, before any output file is opened.
		if (errorMessage != null) {
			throw new CodedException(errorMessage);
		}

		InputStream  in;
		OutputStream out;

		in = new BufferedInputStream(new FileInputStream(infile));
		out = new BufferedOutputStream(new FileOutputStream(outfile));

		long bytesCopied;

		totalLength = infile.length();
		bytesProcessed = 0;


		if (encrypt) {
			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + infile.getName());

			// Add the encryption metadata
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeUTF(CIPHER_NAME);
			dos.writeInt(password.hashCode());
			dos.writeInt(useAes256 ? 256 : 128);
			dos.writeLong(infile.length());
			// Writes 2 for 256-bit and 1 for 128-bit; these equal Cipher.DECRYPT_MODE and
			// Cipher.ENCRYPT_MODE, which is the pairing readHeader expects.
			dos.writeInt(useAes256 ? 2 : 1);

			String msg = null;

			bytesCopied = copyAndEncrypt(in, out);

			// copyAndEncrypt returns plaintext bytes read, so it is compared with the source
			// length; a mismatch throws with the default code, which the wrappers map to -3.
			if (bytesCopied != infile.length()) {
				msg = StringDecoder.decode("") + infile.getAbsolutePath() + StringDecoder.decode("") + bytesCopied;
				throw new CodedException(msg);
			}

		}else {
			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + infile.getName());
			Header header = readHeader(password.hashCode(), in);

			if (!header.valid) {		
				in.close();
				out.close();

				throw new CodedException(StringDecoder.decode(""), 1 );

			}


			if (!header.matchesKey) {
				// Throw exception
				in.close();
				out.close();
				throw new CodedException(StringDecoder.decode("") +  password.hashCode() + StringDecoder.decode("") + header.keyHash, 2);

			}

			// Switches the instance to the key size recorded in the header and rebuilds the
			// ciphers; the new useAes256 value persists for later calls on this instance.
			if ((header.keyBits == 256) && (!useAes256)) {
				// Make sure we are set to use AES 256  
				useAes256 = true;
				SecretKey key256 = deriveKey(password);
				initCiphers(key256);
				if (errorMessage != null) {
					in.close();
					out.close();
					throw new CodedException(errorMessage);
				}
			}else if (
					(header.keyBits == 128 ) && 
					(useAes256)) {
				useAes256 = false;
				SecretKey key128 = deriveSimpleKey(password);
				initCiphers(key128);
				if (errorMessage != null) {
					in.close();
					out.close();
					throw new CodedException(errorMessage);
				}
			}

			// The recorded originalLength is not compared with the decrypted byte count here.
			decryptCopy(in, out);

		}

		try {
			in.close();
			out.close();
		}catch (IOException e) {
			PerfLog.logThrowable(PerfLog.ERROR, this, e.getMessage(), e);
		}



	}

	/**
	 * Filled by readHeader; valid is true only when the stored cipher name matches, and matchesKey
	 * compares the caller's hash with the stored one.
	 */
	static class Header {
		boolean valid;
		int keyHash;
		int keyBits;
		long originalLength = 0;
		long mode;
		boolean matchesKey = false;
		Header() {
			valid = false;
			mode = 0;
		}
		public String describeHeader() {
			StringBuilder sb = new StringBuilder();
			sb.append(StringDecoder.decode("")).append(keyHash).append(StringDecoder.decode("")).append(keyBits).append(StringDecoder.decode("")).append(mode).append(StringDecoder.decode("")).append(originalLength).append(StringDecoder.decode("")).append(matchesKey);
			return sb.toString();
		}
		
	}

	/**
	 * Describes the header most recently stored by readHeader on this instance, or a fixed message
	 * before any has been stored.
	 */
	public String getHeaderDescription() {
		if (header == null) {
			return StringDecoder.decode("");
		}
		return header.describeHeader();
	}

	/**
	 * Reads from the caller's stream without closing it, leaving it positioned right after the
	 * header. A short or unreadable stream gives valid = false. A wrong cipher name returns before
	 * this.header is updated, so getHeaderDescription keeps the previous header. A key bits/mode
	 * mismatch is only logged and still counts as valid.
	 */
	private Header readHeader(int keyHash, InputStream in ) {

		Header header = new Header();

		DataInputStream dis = new DataInputStream(in);
		try {
			String cipherName = dis.readUTF();
			header.valid = cipherName.equals(CIPHER_NAME);

			if (!header.valid) {
				return header;
			}

			header.keyHash = dis.readInt();
			// Only hash codes are compared, so this checks the password's hashCode, not the key
			// itself.
			header.matchesKey = (keyHash == header.keyHash);


			// Key bit length
			header.keyBits = dis.readInt();				
			// Length of the original file
			header.originalLength = dis.readLong();

			// AES operation mode
			header.mode = dis.readInt();

			boolean validKeyBits =
					(header.keyBits == 256 && header.mode == Cipher.DECRYPT_MODE) 
					|| 
					(header.keyBits == 128 && header.mode == Cipher.ENCRYPT_MODE);
			if (!validKeyBits) {
				PerfLog.log(PerfLog.WARN, this, StringDecoder.decode("") + header.keyBits + StringDecoder.decode("") + header.mode);
			}
		} catch (IOException e) {
			header.valid = false;
		}
		this.header = header;
		return header;


	}

	/**
	 * Salt fed to deriveKey's PBEKeySpec.
	 */
	byte[] salt = new byte[] {};
	private boolean useAes256 = false;

	private Cipher decryptCipher;
	private Cipher encryptCipher;
	private Header header;

	/**
	 * Builds both ciphers from the same key. The 256-bit path uses a decoded transformation with a
	 * fixed 16-byte IV; the 128-bit path uses "AES" with the provider's default mode and padding.
	 * Any failure is logged and its message stored in errorMessage, and the cipher fields may then
	 * still hold earlier ciphers.
	 */
	private void initCiphers(SecretKey aesKey) {
		try
		{
			if (this.useAes256) {
				// IV with zeroes
				byte[] iv = new byte[16]; 
				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				encryptCipher = Cipher.getInstance( StringDecoder.decode("") );
				decryptCipher = Cipher.getInstance( StringDecoder.decode(""));


				encryptCipher.init( Cipher.ENCRYPT_MODE, aesKey, ivSpec );
				decryptCipher.init( Cipher.DECRYPT_MODE, aesKey, ivSpec );




			} else {
				encryptCipher = Cipher.getInstance(ALGORITHM);
				decryptCipher = Cipher.getInstance(ALGORITHM);
				encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey);
				decryptCipher.init(Cipher.DECRYPT_MODE, aesKey);
				
			}

			// The rest only logs cipher details and the IV, so it is skipped unless debug logging
			// is on.
			if (!PerfLog.isDebugEnabled(this)) {
				return;
			}
			byte[] returnIVBytes = encryptCipher.getIV();			

			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + encryptCipher.getAlgorithm() + StringDecoder.decode(""));
			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + encryptCipher.getBlockSize());

			if (returnIVBytes != null) {
				FileUtils2.dumpBytes(StringDecoder.decode(""), returnIVBytes);
			}else {
				PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode(""));
			}
		}
		catch (Exception e)
		{

			PerfLog.logThrowable(PerfLog.ERROR, this, e.getMessage(), e);
			errorMessage = e.getMessage();
		}
	}

	/**
	 * Closing the cipher stream finishes the last padded block and also closes os. The return
	 * value counts plaintext bytes read, which convertFile checks against the file length.
	 */
	private long copyAndEncrypt(InputStream in, OutputStream os)
			throws IOException			
	{
		long bytesCopied = 0L;

		long progressCounter = 0;
		int byteCount; 
		CipherOutputStream cos = new CipherOutputStream( os, encryptCipher);

		while ((byteCount = in.read(buffer)) >= 0) {
			bytesCopied += byteCount;
			cos.write(buffer, 0, byteCount);

			bytesProcessed += byteCount;

			if (++progressCounter % PROGRESS_INTERVAL == 0) {
				reportProgress();
			}
		}

		cos.close();				

		return bytesCopied;
	}


	/**
	 * The percentage is computed in long arithmetic before widening. For example, 1,228,800 of
	 * 5,000,000 bytes gives 122,880,000 / 5,000,000 = 24, not 24.576. When decrypting, totalLength
	 * includes the header and ciphertext while bytesProcessed counts plaintext.
	 */
	private void reportProgress() {
		if (totalLength == 0) {
			PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode(""));
			return;
		}

		double progress = (bytesProcessed * 100)/totalLength;


		PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode("") + progress);

		if (listener == null) {
			return;
		}



		listener.onProgress(0, (int) progress);

	}

	/**
	 * Closes os but not in; convertFile closes the input afterwards. An IOException here
	 * propagates, and transformInPlace then maps it to -3 before touching the original.
	 */
	private void decryptCopy(InputStream in, OutputStream os) throws IOException
	{
		try
		{			

			InputStream is = new CipherInputStream( in, decryptCipher );

			long progressCounter = 0;
			int byteCount; 

			while ((byteCount = is.read(buffer)) >= 0) {
				os.write(buffer, 0, byteCount);

				// Increment the byte counter. We will use it set the progress indicator
				bytesProcessed += byteCount;		

				// reportProgress() writes out the report at every 300th read 
				if (++progressCounter % PROGRESS_INTERVAL == 0 ) {
					reportProgress();
				}

			}
			os.close();

		}		
		catch (IOException	e){
			// Decryption failed: the caller reports it and keeps the original file
			throw e;
		}
	}

	/**
	 * Passwords longer than 16 characters are cut to 16, and the key is built from the password
	 * bytes directly. The transformation and key algorithm can be overridden by system properties,
	 * with defaults otherwise. Any failure is rethrown as CodedException.
	 */
	public static byte[] encryptBytes(byte[] clear, String password) throws CodedException {


		try {
			if (password == null) {
				throw new CodedException(StringDecoder.decode(""));
			}

			if (password.length() > 16) {
				password = password.substring(0, 16);
			}

			final String algorithm = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") );
			final String encoding = System.getProperty(StringDecoder.decode(""), ALGORITHM);       
			SecretKey secretKey = new SecretKeySpec(password.getBytes(""), encoding);
			Cipher cipher = Cipher.getInstance(algorithm);          
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			return cipher.doFinal(clear);

		} catch (Exception e) {
			throw new CodedException(e.getMessage(), e);
		}
	}

	/**
	 * Uses a fixed transformation and ALGORITHM rather than system properties, so round trips with
	 * encryptBytes work only while its properties resolve to the same values.
	 */
	public static byte[] decryptBytes(byte[] encrypted, String password) throws CodedException {

		try {

			if (password == null) {
				throw new CodedException(StringDecoder.decode(""));
			}

			if (password.length() > 16) {
				password = password.substring(0, 16);
			}
			final String algorithm = StringDecoder.decode("");
			final String encoding = ALGORITHM;       
			SecretKey skeySpec = new SecretKeySpec(password.getBytes(""), encoding);
			Cipher cipher = Cipher.getInstance(algorithm);          
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] data = cipher.doFinal(encrypted);

			return data;

		} catch (Exception e) {
			throw new CodedException(e.getMessage(), e);
		}
	}


	/**
	 * Writes the raw bytes of a generated key with the generator's default size; main later reads
	 * this file back as a password through FileUtils2.readFile.
	 */
	public static boolean createKeyFile(File file) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);

			SecretKey key = kgen.generateKey();

			byte[] raw = key.getEncoded();			

			return FileUtils2.writeFile(file, raw);
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log(PerfLog.ERROR, "", StringDecoder.decode(""));
			return false;
		}	
	}

	private static final String SALT = "";

	/**
	 * The text goes UTF-8 → ByteCodec → encryptText with SALT as password → ByteCodec again, then
	 * SUFFIX is appended; decryptWithSuffix undoes these steps in reverse order.
	 */
	public static String encryptWithSuffix(String plainText) throws CodedException {
		if (plainText == null) return null;
		String binSecret = new String(ByteCodec.encode(plainText.getBytes(StandardCharsets.UTF_8)));

		String hexSecret = FileCipher.encryptText(binSecret, SALT);

		return hexSecret + SUFFIX;
	}

	public static String decryptWithSuffix(String cipher) throws CodedException {
		if (cipher == null) return null;

		// Strings without the suffix are rejected with code 5006 before any decryption is tried.
		if (!cipher.endsWith(SUFFIX)) {
			throw new CodedException(StringDecoder.decode(""), 5006);
		}

		cipher = cipher.substring(0, cipher.length() - SUFFIX.length());


		String hexSecret = FileCipher.decryptString(cipher, SALT);    

		return new String(ByteCodec.decode(hexSecret.toCharArray()), StandardCharsets.UTF_8);
	}

	/**
	 * Returns an empty string on failure rather than throwing.
	 */
	public static String encryptUrlSafe(String plain) {
		try {
			String encrypted = null;

			encrypted = encryptWithSuffix(plain);

			return URLEncoder.encode(encrypted, "");
		} catch (UnsupportedEncodingException e) {
			PerfLog.log(PerfLog.ERROR, "", StringDecoder.decode("") + e.getMessage());
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, "", StringDecoder.decode("") + e.getMessage());
		}
		return "";




	}

	/**
	 * The salt argument serves as the password for encryptBytes; a null plain text is encrypted as
	 * an empty string.
	 */
	public static String encryptText(String plain, String salt) throws CodedException {

		if (plain == null) {
			plain = "";
		}

		byte[] buffer = plain.getBytes(StandardCharsets.UTF_8);

		String theSalt;		
		theSalt = salt;
		
		byte[] binSecret = FileCipher.encryptBytes(buffer, theSalt);
		binSecret = ByteCodec.encode(binSecret);
		return new String(binSecret);
	}

	public static String decryptString(String plain, String salt) throws CodedException {
		// Rejects null input and input shorter than the salt before decoding.
		if(plain == null || plain.length() < salt.length()) throw new CodedException(StringDecoder.decode(""));

		byte[] buffer = ByteCodec.decode(plain.toCharArray());

		byte[] binSecret = FileCipher.decryptBytes(buffer, salt);
		return new String(binSecret);
	}

	/**
	 * Uses encryptCipher from the last initCiphers call, so a conversion or stream method must
	 * have set up the ciphers first. Failures from the cipher or the encoding return null.
	 */
	public String encryptBase64(String data) {

		try {
			byte[] dataBytes = data.getBytes("");
			byte[] cipherText = encryptCipher.doFinal(dataBytes);
			return new String(ByteCodec.encode(cipherText));
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Relies on decryptCipher from the last initCiphers call, like encryptBase64, and returns null
	 * on padding, block-size or encoding errors.
	 */
	public String decryptBase64(String data) {
		try {
			final byte[] encodedBytes = ByteCodec.decode(data.toCharArray());
			final byte[] plain = decryptCipher.doFinal(encodedBytes);
			return new String(plain, "");
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}
	}

}
