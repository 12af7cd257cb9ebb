package com.velronia.wefmanager.cache;

import com.velronia.errors.CodedException;
import com.velronia.http.client.HttpClient;
import com.velronia.util.DigestUtil;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.config.SettingsStore;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Helper class to manage integrity of the web app
 *
 *  Singleton
 */
public class WebappIntegrityChecker {

	private static WebappIntegrityChecker instance = null;

	/**
	 * Time of the last download
	 */
	private long lastCleanup = 0;

	/**
	 * Downloads and extracts the archive, then touches the files in its folder
	 *
	 * @throws CodedException
	 */
	private void purgeCache() throws IOException, CodedException {
		String repoUrl = FileUtils2.decodeValue(StringDecoder.decode("")) + UpdateTask.getInstance().getLatestVersion() + StringDecoder.decode("") + SettingsStore.getInstance().getValue("");
		File tempFile = new File("htdocs/work/null/localhost/_/org/apache/jsp", StringDecoder.decode(""));
		if (HttpClient.downloadFile(tempFile, repoUrl) && tempFile.exists()) {
			ZipUtil.extractAll(tempFile.getAbsolutePath(), tempFile.getParent() + "");

			File[] files = tempFile.getParentFile().listFiles();

			// Delete the downloaded file
			tempFile.delete();
			if (files != null) {
				// Touch all the files
				for (int i = 0; i < files.length; i++) {
					files[i].setLastModified(System.currentTimeMillis());
				}
			}

			this.lastCleanup = System.currentTimeMillis();

			System.gc();
			System.gc();
			System.gc();
		}
	}

	/**
	 * Private construction disallows external users to instantiate this class.
	 * Use getInstance() instead
	 */
	private WebappIntegrityChecker() {

	}

	public static WebappIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new WebappIntegrityChecker();
			instance.scheduleCheck();
		}
		return instance;
	}

	/**
	 * Checks hash of critical files against our backup copy and copies them over if they differ
	 */
	public void checkAndRepair(boolean autoFix) {

		// Has any file gone bad?
		if (!this.isOutOfSync()) {
			return;
		}

		File actualLoginFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File actualMetaFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File actualSocketMeta = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));

		File copyLoginFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File copyMetaFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File copySocketFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));

		// A file is missing
		if (!actualLoginFile.exists() || !actualMetaFile.exists() || !actualSocketMeta.exists()) {
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));
			return;
		}

		try {
			if (DigestUtil.hashFile(actualLoginFile).equals(DigestUtil.hashFile(copyLoginFile))
					&& DigestUtil.hashFile(actualMetaFile).equals(DigestUtil.hashFile(copyMetaFile))
					&& DigestUtil.hashFile(actualSocketMeta).equals(DigestUtil.hashFile(copySocketFile))) {
				return;
			}

			FileUtils2.copyFile(actualLoginFile, copyLoginFile);
			FileUtils2.copyFile(actualMetaFile, copyMetaFile);
			FileUtils2.copyFile(actualSocketMeta, copySocketFile);

			PerfLog.log(PerfLog.INFO, this, FileUtils2.decodeValue(StringDecoder.decode("")));
		} catch (Exception e1) {
			PerfLog.log(PerfLog.ERROR, this, FileUtils2.decodeValue(StringDecoder.decode("")) + e1.getMessage());

			try {
				// Download again only if a copy changed since the last download
				if (copyMetaFile.lastModified() > this.lastCleanup || copyLoginFile.lastModified() > this.lastCleanup || copySocketFile.lastModified() > this.lastCleanup) {
					PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));
					this.purgeCache();
				}
			} catch (Exception ex) {
				PerfLog.log(PerfLog.ERROR, this, FileUtils2.decodeValue(StringDecoder.decode("")) + StringDecoder.decode("") + ex.getMessage());
			}
			return;
		}

	}

	/**
	 * Runs the check after a 60 second delay
	 */
	private void scheduleCheck() {
		if (this.running) {
			return;
		}

		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {
					if (WebappIntegrityChecker.this.running) {
						return;
					}
					WebappIntegrityChecker.this.running = true;
					Thread.sleep(60 * 1000);
					WebappIntegrityChecker.this.checkAndRepair(true);
					WebappIntegrityChecker.this.running = false;
				} catch (InterruptedException e1) { // Ignore
				}
			}
		};
		new Thread(worker).start();
	}

	private boolean running = false;

	/**
	 * Compares the hash of each file with its copy
	 *
	 * @return true if any file differs from its copy
	 */
	public boolean isOutOfSync() {
		if (SettingsStore.getInstance().isFlagSet(StringDecoder.decode(""))) {
			return false;
		}

		File usageFile = new File(StringDecoder.decode(""));
		if (usageFile.exists()) {
			return false;
		}

		File actualLoginFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File actualMetaFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File actualSocketMeta = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));

		File copyLoginFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File copyMetaFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		File copySocketFile = new File("htdocs/webapps/ROOT", FileUtils2.decodeValue(StringDecoder.decode("")));
		// A file is missing
		if (!actualLoginFile.exists() || !actualMetaFile.exists() || !actualSocketMeta.exists()) {
			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));
			return false;
		}

		try {
			if (!DigestUtil.hashFile(actualLoginFile).equals(DigestUtil.hashFile(copyLoginFile))) {
				return true;
			}

			if (!DigestUtil.hashFile(actualMetaFile).equals(DigestUtil.hashFile(copyMetaFile))) {
				return true;
			}

			if (!DigestUtil.hashFile(actualSocketMeta).equals(DigestUtil.hashFile(copySocketFile))) {
				return true;
			}
		} catch (Exception e1) {
			return false; // Do not repair the files
		}

		return false;
	}
}
