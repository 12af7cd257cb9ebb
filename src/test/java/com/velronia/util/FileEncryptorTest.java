/*
 * Creates a Blowfish key file with FileEncryptor.writeNewKey and loads its raw bytes as a
 * SecretKeySpec. It runs 3000 bytes through FileEncryptor.pump twice with one Cipher, first
 * encrypting and then decrypting. The round trip must give back the original bytes.
 */
package com.velronia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A new Blowfish key file, and the cipher pump encrypting and decrypting with it. */
	@Test
	public void aNewKeyEncryptsAndDecryptsThroughThePump() throws Exception {
		File keyFile = new File(tmp.getRoot(), "key");
		assertTrue(FileEncryptor.writeNewKey(keyFile));
		SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "Blowfish");
		// Casting each index to a byte cycles through all 256 byte values more than once.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Cipher c = Cipher.getInstance("Blowfish");
		c.init(Cipher.ENCRYPT_MODE, key);
		ByteArrayOutputStream enc = new ByteArrayOutputStream(), dec = new ByteArrayOutputStream();
		new FileEncryptor().pump(c, new ByteArrayInputStream(data), enc);
		// The same Cipher, re-initialized with the same key, decrypts with the default mode and
		// padding that getInstance('Blowfish') chose for encryption.
		c.init(Cipher.DECRYPT_MODE, key);
		new FileEncryptor().pump(c, new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(data, dec.toByteArray());
	}
}
