package com.velronia.wefmanager.cache;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;

import java.util.prefs.Preferences;

import unnamed.StringDecoder;

/**
 * Tracks the first run time and keeps the fuse setting in line with it
 */
public class TrialTimer {

	/**
	 * Preferences key holding the first run time
	 */
	private static final String prefKey = FileUtils2.decodeValue(StringDecoder.decode(""));

	public TrialTimer() {
		this.enforceFuse();
	}

	/**
	 * Reads the first run time from the user preferences, storing the current time if none is set.
	 * 
	 * @return First run time in ms
	 */
	private long readFirstRunTime() {
		Preferences prefs = Preferences.userRoot();
		String expiration = prefs.get(prefKey, "0");
		long currentTime = System.currentTimeMillis();
		try {
			if (expiration == null || expiration.equals("0")) {
				prefs.put(prefKey, currentTime + "");
				return currentTime;
			}

			return Long.parseLong(expiration);
		} catch (Exception e) {
			// Fall back to the current time
		}
		return System.currentTimeMillis();
	}

	/**
	 * Set the current timestamp again.
	 */
	public void recordTimestamp() {
		Preferences prefs = Preferences.userRoot();
		long currentTime = System.currentTimeMillis();
		prefs.put(prefKey, currentTime + "");
	}

	/**
	 * Stores the fuse time stamp in the settings, never later than the first run time.
	 */
	private void enforceFuse() {
		try {
			long fuse = Long.parseLong(SettingsStore.getInstance().getValueOrDefault("fuse", StringDecoder.decode("")));

			long firstRun = this.readFirstRunTime();
			if (fuse == -1) { // Set the fuse value to current time if not set
				if (!SettingsStore.getInstance().updateValue("fuse", System.currentTimeMillis() + "")) {
					SettingsStore.getInstance().addValue("fuse", System.currentTimeMillis() + "", (short) 2);
				}
				SettingsStore.getInstance().save();
			}
			if (fuse > firstRun) { // Reset the fuse to the first run time.
				if (!SettingsStore.getInstance().updateValue("fuse", firstRun + "")) {
					SettingsStore.getInstance().addValue("fuse", firstRun + "", (short) 2);
				}
				SettingsStore.getInstance().save();
			}
		} catch (ServiceException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
	}
}
