package com.velronia.sradef.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.velronia.license.log.PerfLog;

/**
 * The licence account this installation is registered under, when it was last checked with the
 * licence server, and whether it is registered. Kept in a properties file in the config folder.
 */
public class LicenseRecord {

	private final File file;
	private final Properties values = new Properties();

	/**
	 * The file is read only once, here. A missing file leaves every value unset, and a read error
	 * is logged as a warning, not thrown.
	 */
	public LicenseRecord() {
		file = new File(AppConfig.getInstance().getConfigFolder(), "license.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			}
		}
	}

	public boolean exists() {
		return file.isFile();
	}

	public String getAccount() {
		return values.getProperty("account");
	}

	/**
	 * The account must not be null, because Properties rejects null values.
	 */
	public void setAccount(String account) {
		values.setProperty("account", account);
	}

	public long getLastChecked() {
		try {
			// A missing or non-numeric value reads as 0, the same as never checked.
			return Long.parseLong(values.getProperty("lastChecked", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setLastChecked(long time) {
		values.setProperty("lastChecked", String.valueOf(time));
	}

	public void setRegistered(boolean registered) {
		values.setProperty("registered", String.valueOf(registered));
	}

	/**
	 * Overwrites the whole file with the current values. A failure is only logged, so the caller
	 * cannot tell whether the file was written.
	 */
	public void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		} catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}
}
