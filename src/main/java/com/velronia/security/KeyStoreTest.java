/*
 * Drives RsaKeyManager against keystore files and key files and prints what it finds.
 * testKeyEntries runs checkKeyStore on two keystores: each is loaded, its aliases are listed, and
 * the first alias is read as a private key with its chain dumped; two more keystores are checked
 * only for one password value. testEncryptDecrypt creates RSA key files when the public one is
 * missing, then round-trips a string through encrypt and decrypt in both key directions.
 */
package com.velronia.security;

import com.velronia.errors.CodedException;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import junit.framework.TestCase;

/**
 * A test suite for accessing the keystore
 * 
 */
public class KeyStoreTest extends TestCase {

	public void testKeyEntries() {

		// Case 1. Check private key and its certificate
		String password = unnamed.A.F("");
		String keyStoreFile = "";
		
		String keyStoreFile2 = unnamed.A.F("");
		
		String password2 =  unnamed.A.F("");

		checkKeyStore(keyStoreFile, password);
		checkKeyStore(keyStoreFile2, password2);		

	}

	private void checkKeyStore(String keyStoreFile, String password) {

		File file = new File(unnamed.A.F(""), keyStoreFile);
		RsaKeyManager mgr = new RsaKeyManager();
		KeyStore ks = mgr.loadKeyStore(file, "", password);
		
		assertNotNull(ks);
		Enumeration<String> e = mgr.listAliases(ks);
		assertNotNull(e);

		// The first alias in enumeration order is the one probed below; an empty keystore leaves
		// it null.
		String firstAlias = null;
		while (e.hasMoreElements()) {
			String aliasname = e.nextElement();
			if (firstAlias == null) {
				firstAlias = aliasname;
			}
			System.out.println(aliasname);
		}
		

		// Dump private key
		try {
			// Any exception while dumping the key or its chain fails the test with that
			// exception's message.
			Key k;
			if ((k = ks.getKey(firstAlias, "".toCharArray())) != null) {
				if (k instanceof PrivateKey) {
					PrivateKey privateKey = (PrivateKey)k;
					System.out.println(unnamed.A.F("") + privateKey.toString());
				}
				System.out.println(unnamed.A.F("") + k.getAlgorithm() + unnamed.A.F("") + k.getFormat() + unnamed.A.F("") + k.getClass().getName());
			}

			Certificate[] certs;
			if ((certs = ks.getCertificateChain(firstAlias)) != null) {
				for (Certificate c : certs) {
					PublicKey publicKey = c.getPublicKey();
					String publicAlias = ks.getCertificateAlias(c);
					System.out.println(unnamed.A.F("") + publicAlias);
					System.out.println(unnamed.A.F("") + publicKey.getFormat() + unnamed.A.F("") + publicKey.getAlgorithm());
					System.out.println(unnamed.A.F("") + c.toString());
				}
			}
		} catch (Exception ex) {
			fail(ex.getMessage());
		}
		
		// Try to get private key			
		PrivateKey privateKey = mgr.getPrivateKey(ks, firstAlias, "");
		assertNotNull(privateKey);

		// Try to get certificate
		Certificate certificate = mgr.getCertificate(ks, firstAlias);
		// getCertificate returns null for every alias that is not a trusted-certificate entry, so
		// this holds when the first alias is a key entry.
		assertNull(certificate);

		////////////////////////////////////////////////////////////////
		// Case 2: Private key and certificate under separate aliases

		if (!password.equals(unnamed.A.F(""))) {
			return;
		}
		
		System.out.println(unnamed.A.F(""));

		file = new File(unnamed.A.F(""), unnamed.A.F(""));
		mgr = new RsaKeyManager();
		// The two-argument overload fills in the keystore type itself before delegating to the
		// three-argument load.
		ks = mgr.loadKeyStore(file, "");
		assertNotNull(ks);
		e = mgr.listAliases(ks);
		assertNotNull(e);

		while (e.hasMoreElements()) {

			String aliasname = e.nextElement().toString();
			System.out.println(aliasname);

		}
		
		// Try to get private key
		privateKey = mgr.getPrivateKey(ks, unnamed.A.F(""), "");
		assertNotNull(privateKey);
		
		// Try to get certificate
		certificate = mgr.getCertificate(ks, unnamed.A.F(""));
		// Here the certificate sits under its own alias as a trusted-certificate entry, so unlike
		// case 1 a non-null result is expected.
		assertNotNull(certificate);
		if (certificate instanceof X509Certificate) {
			X509Certificate xCert = (X509Certificate) certificate;
			System.out.println(unnamed.A.F("") + xCert.getSubjectX500Principal().getName());
		}

		////////////////////////////////////////////////////////////////
		// Case 3: Certificate but no private key

		System.out.println(unnamed.A.F(""));

		file = new File(unnamed.A.F(""), unnamed.A.F(""));
		mgr = new RsaKeyManager();
		ks = mgr.loadKeyStore(file, "");
		assertNotNull(ks);
		e = mgr.listAliases(ks);
		assertNotNull(e);

		while (e.hasMoreElements()) {

			String aliasname = e.nextElement().toString();
			System.out.println(aliasname);

		}
		
		// Try to get private key -- should return null
		privateKey = mgr.getPrivateKey(ks, unnamed.A.F(""), null);
		// getPrivateKey returns null for a trusted-certificate alias before it reads the entry;
		// the null key password just means no protection parameter is built.
		assertNull(privateKey);
		
	}


	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	public void testEncryptDecrypt () {
		
		File rsaPublicKeyFile = new File(unnamed.A.F(""), unnamed.A.F(""));
		File rsaPrivateKeyFile = new File(unnamed.A.F(""), unnamed.A.F(""));
		
		// Make sure the key is there ...
		if ( ! rsaPublicKeyFile.exists()) {
			// If the key files are not there, create them
			RsaKeyManager rsaKM = new RsaKeyManager();
			// Generation runs only when the public key file is missing, so a missing private key
			// file alone does not trigger it.
			rsaKM.generateKeyFiles(rsaPublicKeyFile, rsaPrivateKeyFile, 2048);
		}


		// Get RSA manager
		RsaKeyManager rsaKM = new RsaKeyManager(rsaPublicKeyFile, rsaPrivateKeyFile);
		
		String original = unnamed.A.F("");
		String encrypted, decrypted;
		try {
			// Encrypt using private key, decrypt using public key
			encrypted = rsaKM.encrypt(original, false);
			// encrypt's flag picks the public key when true, while decrypt's flag picks the
			// private key when true, so passing the same flag to both pairs opposite keys: false
			// encrypts with the private key and decrypts with the public one.
			decrypted = rsaKM.decrypt(encrypted, false);
			assertEquals(original, decrypted);

			// Encrypt using public key, decrypt using private key
			encrypted = rsaKM.encrypt(original, true);
			decrypted = rsaKM.decrypt(encrypted, true);
			assertEquals(original, decrypted);
		} catch (CodedException e) {
			fail(e.getMessage());
		}
		
	}

}
