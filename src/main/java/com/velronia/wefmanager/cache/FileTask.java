package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;
import com.velronia.util.FileCipher;

import java.io.File;

/**
 * Encrypts a file, or every file below a folder, with the server's key; in reverse, decrypts
 * them. The same cipher and key that FileManagerServlet uses to decrypt stored files.
 */
public class FileTask {

	private final FileCipher cipher;

	public FileTask(boolean useAes256) {
		this.cipher = new FileCipher(useAes256);
	}

	/**
	 * @param reverse decrypt instead of encrypt
	 */
	public void apply(File file, boolean reverse) {
		String key = LicenseStore.getInstance().getKey();
		if (file.isDirectory()) {
			// Passes true to encrypt, matching the single-file branch below.
			cipher.processDirectory(null, file, !reverse, key, true);
			return;
		}
		int code = reverse ? cipher.decryptFile(file, key) : cipher.encryptFile(file, key);
		// The result code is only logged, never checked.
		PerfLog.log3(PerfLog.INFO, this, file.getAbsolutePath() + " " + code);
	}
}
