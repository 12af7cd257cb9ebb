/*
 * Loads RSA keys from encoded key files or from keystores, generates new key-file pairs, and
 * encrypts or decrypts strings with a loaded key pair. The two-file constructor fills the
 * publicKey and privateKey fields that encrypt and decrypt use, while the keystore and file
 * methods return their results directly. Most methods report failure by returning null or false
 * and recording errorMessage and lastThrowable, which callers then read through the getters;
 * encrypt and decrypt throw CodedException instead.
 */
package com.velronia.security;

import com.velronia.errors.CodedException;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * A class for managing RSA public/private key files
 * 
 */
public class RsaKeyManager {

	/**
	 * The plaintext goes through a single doFinal call, so it must fit in one RSA block; with the
	 * common PKCS#1 padding a 2048-bit key takes at most 256 - 11 = 245 bytes. The cipher output
	 * is encoded with ByteCodec so it can travel as a String, and decrypt undoes that step first.
	 * Any exception is rethrown as CodedException carrying the original class name and message.
	 */
	public String encrypt (String str, boolean usePublicKey) throws CodedException {
		try {
			// Encrypt it
	    	Cipher encryptor = Cipher.getInstance("RSA");
	    	// Both key fields stay null unless the two-file constructor was used.
	    	Key role = usePublicKey ? publicKey : privateKey;
	    	encryptor.init(Cipher.ENCRYPT_MODE, role);
	    	byte[] temp = encryptor.doFinal(str.getBytes(""));
	    	
	    	// Encode it
	    	return new String(ByteCodec.encode(temp));
	    	
		} catch (Exception ex) {
			// Failed -- wrap and rethrow
			throw new CodedException(ex.getClass().getName() + unnamed.A.F("") + ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * errorMessage and lastThrowable are written only on failure paths and successful calls leave
	 * them as they were, so they may describe an earlier failure rather than the latest call.
	 */
	protected String errorMessage;
	protected String provider = "";
	protected String algorithm = "RSA";                // The standard method used for encryption
	protected Throwable lastThrowable;
	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * Constructor takes no parameters
	 */
	public RsaKeyManager () {}

	public RsaKeyManager (File filePublicKey, File filePrivateKey) {
		// Neither read throws: a key that cannot be read leaves its field null, and if both reads
		// fail the recorded error is the public key's, since it is read last.
		privateKey = readPrivateKey(filePrivateKey);
		publicKey = readPublicKey(filePublicKey);
	}
	
	public PublicKey readPublicKey (File file) {
		try {
			byte[] buf = FileUtils2.readBytes(file);
			return parsePublicKey(buf);
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}
	

	public PublicKey parsePublicKey (byte[] buf) {
		try {
			EncodedKeySpec keySpec = new X509EncodedKeySpec(buf);
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			return kf.generatePublic(keySpec);
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}
	
	public PrivateKey readPrivateKey (File file) {
		try {
			byte[] buf = FileUtils2.readBytes(file);
			return parsePrivateKey(buf);
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}

	public PrivateKey parsePrivateKey (byte[] buf) {
		try {
			EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buf);
			KeyFactory kf = KeyFactory.getInstance(algorithm, provider);
			return kf.generatePrivate(keySpec);
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}

	public KeyStore loadKeyStore (File fileKeyStore, String password) {
		return loadKeyStore (fileKeyStore, password, unnamed.A.F(""));
	}

	public KeyStore loadKeyStore (File fileKeyStore, String password, String typeKeyStore) {
		
		FileInputStream fin = null;
		try {
			KeyStore ks = KeyStore.getInstance(typeKeyStore);
			fin = new FileInputStream(fileKeyStore);
			// A null password throws NullPointerException, which none of the catch blocks handle,
			// so it reaches the caller.
			ks.load(fin, password.toCharArray());
			return ks;
		} catch (KeyStoreException e) {
			lastThrowable = e;
			errorMessage = e.getMessage();
			return null;
		} catch (IOException e) {
			lastThrowable = e;
			errorMessage = e.getMessage();
			return null;
		} catch (CertificateException e) {
			lastThrowable = e;
			errorMessage = e.getMessage();
			return null;
		} catch (NoSuchAlgorithmException e) {
			lastThrowable = e;
			errorMessage = e.getMessage();
			return null;
		} finally {
			// The stream is closed on every path, and a failure to close is ignored so it cannot
			// replace the result or the recorded error.
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {}
			}
		}
		
	}
	
	public Enumeration<String> listAliases (KeyStore ks) {
		if (ks == null) {
			return null;
		}
		try {
			return ks.aliases();
		} catch (KeyStoreException e) {
			lastThrowable = e;
			errorMessage = e.getMessage();
			return null;
		}
	}

	public PrivateKey getPrivateKey (KeyStore ks, String alias, String keyPassword) {
		try {
			// A null keyPassword leaves the protection parameter null, which getEntry accepts for
			// entries that need no password.
			KeyStore.ProtectionParameter protParam = null;
			if (keyPassword != null) {
				protParam = new KeyStore.PasswordProtection(keyPassword.toCharArray());
			}
			// Certificate entries are rejected first, then anything that is not a key entry, so
			// getEntry is reached only for key entries; a secret-key entry fails the cast below
			// and comes back as null through the Throwable handler.
			if (ks.isCertificateEntry(alias)) {
				errorMessage = unnamed.A.F("") + alias; 
				lastThrowable = null;
				return null;
			}
			if (!ks.isKeyEntry(alias)) {
				errorMessage = unnamed.A.F("") + alias; 
				lastThrowable = null;
				return null;
			}
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, protParam);
			if (pkEntry == null) {
				errorMessage = unnamed.A.F("") + alias;
				return null;
			}
			return pkEntry.getPrivateKey();
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}
	

	public Certificate getCertificate (KeyStore ks, String alias) {
		try {
			if (!ks.isCertificateEntry(alias)) {
				errorMessage = unnamed.A.F("") + alias + unnamed.A.F(""); 
				lastThrowable = null;
				return null;
			}
			KeyStore.TrustedCertificateEntry pkEntry = (KeyStore.TrustedCertificateEntry) ks.getEntry(alias, null);
			if (pkEntry == null) {
				errorMessage = unnamed.A.F("") + alias; 
				return null;
			}
			return pkEntry.getTrustedCertificate();
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			lastThrowable = t;
			return null;
		}
	}

	/**
	 * Return last error message
	 * @return the last error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Return last throwable
	 * @return the last throwable
	 */
	public Throwable getLastThrowable() {
		return lastThrowable;
	}
	
	/**
	 * Decrypt the encoded string using either private or public key
	 * @param cipherString - String to be decrypted
	 * @param usePrivateKey - true to use the private key, false to use the public key
	 * @return decrypted string
	 * @throws CodedException 
	 */
	public String decrypt (String cipherString, boolean usePrivateKey) throws CodedException {
		
		try {
			String base64Str = cipherString;
			// The input is decoded with ByteCodec, the reverse of encrypt's last step; the flag
			// here has the opposite sense to encrypt's, with true picking the private key.
			byte[] encryptedBuf = ByteCodec.decode(base64Str.toCharArray());
	 
			Cipher cipher = Cipher.getInstance("RSA");
	    	Key role = usePrivateKey ? privateKey : publicKey;
			cipher.init(Cipher.DECRYPT_MODE, role);
			byte[] decrypted = cipher.doFinal(encryptedBuf);
			return new String(decrypted, "");
		} catch (Exception t) {
			throw new CodedException(t.getClass().getName() + unnamed.A.F("") + t.getMessage(), t);
		}
		
	}

	/**
	 * Hook for subclasses, called with the new pair before either file is written, so it runs even
	 * when saving later fails.
	 */
	protected void onKeysGenerated(PrivateKey privateKey, PublicKey publicKey) {}

	/**
	 * Generate new key files (both public and private).
	 * @param publicKeyFile - File in which to save the public key
	 * @param privateKeyFile - File in which to save the private key
	 * @param defaultKeySize - Not used; the key size is read from a system property, falling back to 2048
	 * @return true if successful, false if otherwise. 
	 */
	public boolean generateKeyFiles(File publicKeyFile, File privateKeyFile, int defaultKeySize) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);

			// Determine key size
			int keySize = FileUtils2.parseKeySize(System.getProperty(unnamed.A.F(""), unnamed.A.F("")), 2048);
			kpg.initialize(keySize);

			// Read in the pair + notify
			KeyPair kp = kpg.generateKeyPair();
			// These locals shadow the key fields, so generating files does not load the new keys
			// into this manager; a manager built from the two files is needed to use them.
			PrivateKey privateKey = kp.getPrivate();
			PublicKey publicKey = kp.getPublic();
			onKeysGenerated(privateKey, publicKey);

			// Save the encoded public key
			if (!FileUtils2.writeBytes(publicKeyFile, publicKey.getEncoded())) {
				errorMessage = unnamed.A.F("") + publicKeyFile;
				lastThrowable = null;
				return false;
			}

			// Save the encoded private key
			if (!FileUtils2.writeBytes(privateKeyFile, privateKey.getEncoded())) {
				errorMessage = unnamed.A.F("") + privateKeyFile;
				lastThrowable = null;
				return false;
			}
			
			return true;
		} catch (NoSuchAlgorithmException e) {
			errorMessage = e.getMessage();
			lastThrowable = e;
			return false;
		} catch (InvalidParameterException e) {
			errorMessage = e.getMessage();
			lastThrowable = e;
			return false;
		} catch (Throwable e) {
			errorMessage = unnamed.A.F("") + e.getClass().getName() + unnamed.A.F("") + e.getMessage();
			lastThrowable = e;
			return false;
		}
	}

}
