/*
 * Encrypts and decrypts files, streams and strings with two Cipher objects built once in a
 * constructor, either from a raw secret key or from a password through a password-based key
 * factory. The command-line main parses flags into input, output and key paths, a direction and a
 * key-generation switch. It then either writes a fresh DES key to the key file or reads the key
 * bytes and goes processPaths, processFile, then encryptStream or decryptStream. The ciphers and
 * the 1024-byte buffer are instance state shared by every call, so one instance should serve one
 * caller at a time.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

/**
 * Data block encryption using DES.
 */
public class FileEncryptor2 {
	private static final String LABEL = "";
	private static final String ALGORITHM = "DES";
	/**
	 * Set by both constructors; the password constructor feeds it to the key spec and to the
	 * cipher parameters.
	 */
	byte salt[];
	private Cipher decryptor;
	/**
	 * Shared transfer buffer reused by both stream methods, so each copy moves at most 1024 bytes
	 * per read.
	 */
	private byte[] buffer = new byte[1024];
	private Cipher encryptor;
	/**
	 * Used twice by the password constructor, for key derivation and for the cipher parameters, so
	 * both sides agree.
	 */
	int iterationCount = 19;
	private static final String TAG = "";


	/**
	 * Returns true only when FileUtils2.writeBytes reports success; a failed write or a missing
	 * DES provider (logged) gives false.
	 */
	public static boolean writeNewKey(File f) {
		boolean result = false;
		try {
			SecretKey key = KeyGenerator.getInstance("DES").generateKey();
			if (FileUtils2.writeBytes(f, key.getEncoded()))
				result = true;
		} catch (NoSuchAlgorithmException e) {
			// Ignore this, it will never happen
			PerfLog.log3(PerfLog.ERROR, LABEL, StringDecoder.decode(""));
		}
		return result;
	}
	
	/**
	 * Bytes are decrypted as they are read through the CipherInputStream and copied in
	 * buffer-sized chunks until read returns -1; an IOException ends the copy and is not passed to
	 * the caller.
	 */
	public void decryptStream(InputStream in, OutputStream out) {
        	try {
        		in = new CipherInputStream(in, decryptor);
        		// Transfer bytes from in to out
        		int numRead = 0;
        		while ((numRead = in.read(buffer)) >= 0) {
        			out.write(buffer, 0, numRead);
        		}
        		// Closing flushes buffered output to the file; the input is closed later by
        		// processFile.
        		out.close();
        	} catch (java.io.IOException e) {
            }
    }

    /**
     * A FileNotFoundException from opening either file propagates to processPaths, which catches
     * it as an IOException and prints its key-path message.
     */
    private static void processFile(File inputFile, File outputFile, byte[] keyBytes, boolean encrypt) throws java.io.FileNotFoundException {
        SecretKeySpec sks = new SecretKeySpec(keyBytes, ALGORITHM);
        FileEncryptor2 encryptor= new FileEncryptor2(sks);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

        if (encrypt) {
            System.out.println(StringDecoder.decode("")+inputFile.getName());
            encryptor.encryptStream(in, out);
        } else {
            System.out.println(StringDecoder.decode("")+inputFile.getName());
            encryptor.decryptStream(in, out);
        }

        // Close errors are only printed; out was already closed by the stream method, so this
        // close is a second one.
        try {
            in.close();
            out.close();
        } catch (java.io.IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Only the input file's existence is checked up front; a null inputPath or keyPath makes new
     * File throw NullPointerException, which nothing here catches.
     */
    private static void processPaths(String inputPath, String outputPath, String keyPath, boolean encrypt) {
    	File inputFile = new File(inputPath);
        File keyFile = new File(keyPath);
    	if (!inputFile.exists()) {
            System.err.println(StringDecoder.decode("")+inputPath+StringDecoder.decode(""));
            return;
        }
        
        try {
            byte[] keyBytes = FileUtils2.readBytes(keyFile);
            processFile(inputFile, new File(outputPath), keyBytes, encrypt);
        } catch (java.io.IOException ex) {
            System.err.println(StringDecoder.decode("")+keyPath+StringDecoder.decode(""));
            return;
        }

    }

    /** Constructor to create the CODEC from an existing Secret Key.
     *
     * @param key The Secret Key, specific to an implementation (DES, AES, etc..)
     */
    public FileEncryptor2(SecretKey key) {
    		salt = new byte [] {};
        byte[] iv = {};
        IvParameterSpec paramSpec = new IvParameterSpec(iv);

        // Each checked exception is logged and swallowed, so construction always returns an
        // object; if setup failed, the ciphers may be null or uninitialized and later encrypt or
        // decrypt calls throw.
        try {
        		// Create the ciphers
            encryptor= Cipher.getInstance("");
            decryptor= Cipher.getInstance("");
			encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (InvalidAlgorithmParameterException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (InvalidKeyException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
    }

    /**
     * Decodes the text to bytes with ByteCodec, decrypts with doFinal, which also resets decryptor
     * for the next call, and builds a String. Padding, block-size and charset errors return null
     * instead of throwing; a null stringEnc throws NullPointerException.
     */
    public String decrypt(String stringEnc) {
    		String res=null;
    		try {
    			byte[] arr = ByteCodec.decode(stringEnc.toCharArray());
    			byte[] dec = decryptor.doFinal(arr);
    			res = new String(dec, "");
    		} catch (BadPaddingException e) {
    		} catch (IllegalBlockSizeException e) {
    		} catch (UnsupportedEncodingException e) {
    		}
    		return res;
    }

    private static void printUsage() {
        System.out.println(StringDecoder.decode(""));
    }

    /**
     * The ciphertext is rendered as text by ByteCodec.encode so it can be carried in a String.
     * doFinal resets encryptor for reuse, and the same three failures return null.
     */
    public String encrypt(String data) {
    		String res=null;
    		try {
    			byte[] dec = data.getBytes("");
    			byte[] arr = encryptor.doFinal(dec);
    			res = new String(ByteCodec.encode(arr));
    		} catch (BadPaddingException e) {
    		} catch (IllegalBlockSizeException e) {
    		} catch (UnsupportedEncodingException e) {
    		}
    		return res;
    }

    /** Constructor to create the CODEC from a private Password String.
     *
     * @param pwString The private Password, the clear text that will be used to generate the key.
     */
    public FileEncryptor2(String pwString)
    {
        // Create the key
	    	salt = new byte [] {};
	    	// The key is derived from the password, salt and iterationCount, and both ciphers use
	    	// the key's own algorithm with matching parameters. Two instances built from the same
	    	// password therefore decrypt each other's output. A null pwString throws
	    	// NullPointerException, which is not caught.
	    	try {
            PBEKeySpec keySpec = new PBEKeySpec(pwString.toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory.getInstance(StringDecoder.decode("")).generateSecret(keySpec);
            
            // Prepare the parameter to the ciphers
            encryptor= Cipher.getInstance(key.getAlgorithm());
            decryptor= Cipher.getInstance(key.getAlgorithm());
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            // Create the ciphers
            encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
    	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (InvalidKeySpecException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (InvalidKeyException e) {
	        PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
    }
    
    public static void main(String[] args){
        // Even key generation needs three arguments, so shorter command lines only print usage.
        if (args.length < 3) { // expecting at least 3 arguments
            printUsage();
            return;
        }

        boolean encrypt = true;
        String inputPath = null;
        String outputPath = null;
        String keyPath = null;
        boolean genkey = false;

        // A flag that takes a value consumes the next argument by pre-incrementing i. With four
        // arguments where positions 0 and 2 are such flags, the branch moves i from 0 to 1, the
        // loop steps to 2, the branch moves it to 3, and the loop ends at 4. A value flag in last
        // position skips its branch; if no other branch matches, it is reported and main returns.
        // Arguments without the prefix are skipped.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("")) {
                if (arg.equals(StringDecoder.decode("")) && (i+1) < args.length) {
                    inputPath = args[++i];
                } else if (arg.equals(StringDecoder.decode("")) && (i+1) < args.length) {
                    String modeString = args[++i];
                    if (modeString.equals(StringDecoder.decode(""))) {
                        encrypt = true;
                    } else if (modeString.equals(StringDecoder.decode(""))) {
                        encrypt = false;
                    } else {
                        System.err.println(StringDecoder.decode(""));
                        return;
                    }
                } else if (arg.equals(StringDecoder.decode("")) && (i+1) < args.length) {
                    keyPath = args[++i];
                } else if (arg.equals(StringDecoder.decode("")) && (i+1) < args.length) {
                    outputPath = args[++i];
                } else if (arg.equals(StringDecoder.decode(""))) {
                	genkey = true;
                } else {
                    System.out.println(StringDecoder.decode("")+arg);
                    return;
                }
            }
        }
        
        // Key generation runs only when the switch was given and keyPath is non-empty; otherwise
        // the file is processed and the final message prints whether or not processPaths reported
        // an error.
        if ((!genkey)  || (keyPath == null) || (keyPath.length() <= 0)) {
            processPaths(inputPath, outputPath, keyPath, encrypt);
            System.out.println(StringDecoder.decode(""));
        } else {
        	if (writeNewKey(new File(keyPath))) {
        		System.out.println(StringDecoder.decode("")+keyPath);
        	} else {
        		System.err.println(StringDecoder.decode(""));
        	}
        } 
    }

    /**
     * Data is encrypted as it is written through the CipherOutputStream. Closing it runs the
     * cipher's final step and writes the last padded block, so without close the output would be
     * cut short; the input is closed by the caller.
     */
    public void encryptStream(InputStream in, OutputStream out) {
    		try {
    			out = new CipherOutputStream(out, encryptor);
    			// Transfer bytes from in to out
    			int numRead = 0;
    			while ((numRead = in.read(buffer)) >= 0) {
    				out.write(buffer, 0, numRead);
    			}
    			out.close();
    		} catch (java.io.IOException e) {
    		}
    }
}
