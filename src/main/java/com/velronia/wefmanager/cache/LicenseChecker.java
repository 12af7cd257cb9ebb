/*
 * Decides the license status of the installation from values kept in the SettingsStore, and
 * answers related questions such as days remaining and whether an alias may be used. checkStatus
 * reads two stored settings, counts users through LicenseManager and passes all three to verify,
 * which tries several LicenseGenerator checks in turn and falls back to checkKey; getStatusCode
 * and isAuthorized build on that status. The constructor computes expiryTime once, and
 * describeStatus later reads it. verify resets and may set the extended flag, so isExtended
 * reflects only the most recent verify call on the same instance.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.LicenseGenerator;
import com.velronia.util.OperatingSystem;
import com.velronia.errors.ServiceException;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.license.LicenseManager;

import unnamed.StringDecoder;

import java.io.File;
import java.util.Iterator;

public class LicenseChecker {

	/**
	 * Milliseconds since the epoch, 30 days after the stored trial time; stays 0 when that setting
	 * is absent or not a number, so describeStatus then never reports days left.
	 */
	private long expiryTime = 0;
	/**
	 * Set only by verify, and true only when the license matched the candidate built from
	 * getSaltPrefix and the user count.
	 */
	private boolean extended = false;

	public LicenseChecker() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		try {
			String key = FileUtils2.keyOf(sb.toString());

			// A missing setting gives null, which Long.parseLong rejects with
			// NumberFormatException, caught below; 2592000000 ms is 30 × 24 × 3600 × 1000, i.e. 30
			// days.
			String trialTime = SettingsStore.getInstance().getSetting(key);
			// 30 days after the stored time
			expiryTime = Long.parseLong(trialTime) + 2592000000L;
		} catch (Exception e) {
			// use default expiry time
		}
	}

	/**
	 * Check the status of the current license
	 */
	public int checkStatus(boolean dropGracePeriod) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		
		StringBuffer sb2 = new StringBuffer(1024);
		sb2.append(StringDecoder.decode("")); //$NON-NLS-1$
		// This value goes to verify as the license and to parseExpiry below, while the value under
		// sb's key, defaulting to an empty string, goes to verify as the signature.
		String trialTime = SettingsStore.getInstance().getSetting(FileUtils2.keyOf(sb2.toString()));
		
		LicenseManager lm = new LicenseManager();
		int numberOfUsers = lm.getUserCount();
		String lic = SettingsStore.getInstance().getSettingOrDefault(FileUtils2.keyOf(sb.toString()), "");	
		int status = verify(trialTime, lic, numberOfUsers);
		
		long expiryTime = parseExpiry(trialTime, true);
		
		// Status 3 becomes 1 only when asked and when the parsed expiry lies in the past; a result
		// of -1 or 0 from parseExpiry fails the positive check and keeps the status.
		if (dropGracePeriod && (status == 3) && (expiryTime > 0 && expiryTime < System.currentTimeMillis())) {
			status = 1;
		}
		
		return status;
	}

	
	/**
	 * Used by verify as the start of the extended-users candidate.
	 */
	private String getSaltPrefix(){
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		return FileUtils2.keyOf(sb.toString());		
	}
	
	
	/**
	 * Overwrites the stored license settings and saves them.
	 */
	public void clearStoredLicense() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		
		StringBuffer sb2 = new StringBuffer(1024);
		sb2.append(StringDecoder.decode("")); //$NON-NLS-1$
		
		StringBuffer xb = new StringBuffer();
		xb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));			 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		// The six decoded parts are joined and digested, and the digest becomes the new value of
		// the setting that checkStatus passes to verify as the license.
		String time = FileUtils2.digest(xb.toString());
		try {
			SettingsStore.getInstance().setSetting(FileUtils2.keyOf(sb2.toString()), time);	
			
			SettingsStore.getInstance().setSetting(FileUtils2.keyOf(sb.toString()), FileUtils2.keyOf(StringDecoder.decode(""))); //$NON-NLS-1$
		} catch (ServiceException e) {
			// ignored, the settings are saved anyway
		}
		// Runs whether or not a setSetting call threw, so a partial overwrite is still saved.
		SettingsStore.getInstance().save();
	}
	
	/**
	 * Returns 0, 1 or 2: a key passes only with exactly 31 characters, '1' or '2' at index 15, and
	 * an ending equal to the upper-cased HMAC of a prefix plus lastKey; the character at index 15
	 * picks both the prefix and the result.
	 */
	private int checkKey(String str, String lastKey) {
		
		if (str == null || str.length() != 31) {
			return 0;
		}
		
		char[] chars = str.toCharArray(); 
		if (chars[15] != '1' && chars[15] != '2') {
			return 0;
		}
		
		if (chars[15] == '1') {
			String prefix = FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$
			lastKey = prefix + lastKey;				
		} else {
			String prefix = FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$
			lastKey = prefix + lastKey;
		}
		
		
		// The HMAC is upper-cased before the comparison, so a key ending in lower-case letters
		// does not match.
		String keyHash = FileUtils2.hmac(lastKey, FileUtils2.keyOf(StringDecoder.decode(""))); //$NON-NLS-1$
		if (str.endsWith(keyHash.toUpperCase())) {
			if (chars[15] == '1') {
				return 1;
			} else {
				return 2;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns true if the key has six fields and a positive count in its fourth field.
	 */
	public boolean isValidKey(String key) {
				
		// Field 3, the fourth, is parsed as an int; a non-numeric field throws
		// NumberFormatException out of this method.
		ArgumentTokenizer st = new ArgumentTokenizer(key, "");
		if (st.getFieldCount() != 6) {
			return false;
		} else {
			int count = Integer.parseInt(st.getField(3));
			if (count <= 0) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns -1 when no license is stored, else the day count from getDaysRemaining.
	 */
	public int getLicenseStatus() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		String license = SettingsStore.getInstance().getSetting(FileUtils2.keyOf(sb.toString()));
		
		if (license == null) {
			return -1;
		}
		
		return getDaysRemaining(license);
	}
	
	/**
	 * Returns -1 for a field count other than 6 or a non-positive count in field 3, else the days
	 * between now and the expiry parsed by LicenseGenerator, cast to int.
	 */
	public int getDaysRemaining(String license) {
		ArgumentTokenizer tok = new ArgumentTokenizer(license, "");
		if (tok.getFieldCount() != 6) {
			return -1;
		}
		
		LicenseGenerator lg = new LicenseGenerator();
		int count = Integer.parseInt(tok.getField(3));
		if (count <= 0) {
			return -1;
		}
		
		java.util.Date licenseExpiry = lg.parseExpiry(license);
		return (int) (FileUtils2.daysBetween(new java.util.Date(), licenseExpiry));
		
	}
	
	public boolean isExtended() {
		return extended;
		
	}

	private boolean isExpired() {
		// A null or empty stored time starts a new TrialTimer and gives true.
		String time = SettingsStore.getInstance().getSettingOrDefault("",  "");

		// Nothing stored yet
		if (time == null || time.length() == 0) {
			new TrialTimer();
			return true;
		}
		
		// Any positive day count from getLicenseStatus returns true before the stored time is
		// examined.
		int remaining = this.getLicenseStatus();
		if (remaining > 0) {
			return true;
		}
		
		try {
			// True while fewer than 30 days have passed since the stored time; a time stored 10
			// days ago gives true, one stored 31 days ago gives false.
			long timeInMillis = Long.parseLong(time);
			// 30 days after the stored time
			if(timeInMillis + 2592000000L > System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			// value is not a number
		}
		return false;
	}

	public File getLicenseFile() {
		return new File(StringDecoder.decode(""));
	}
	
	/**
	 * A matching system property gives true on any system; otherwise only Windows with the license
	 * file present can pass, and the file must decrypt to text containing the expected text, while
	 * a decryption error is logged and gives false.
	 */
	public boolean hasLicenseFile() {
		String prop = System.getProperty(StringDecoder.decode(""), "");
		
		if (prop.equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		
		if (!OperatingSystem.isWindows()) {
			return false;
		}
				
		File f = getLicenseFile();
		if (!f.exists()) {
			return false;
		}

		try {
			String text = new FileCipher().decryptFileToString(f, StringDecoder.decode(""));
			if (text == null) {
				return false;
			}
			return text.contains(StringDecoder.decode(""));
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
		
		return false;
	}
	
	/**
	 * Returns 3, 2, 1 or 100 from the LicenseGenerator checks in the order written, or else 0, 1
	 * or 2 from checkKey; the first successful check wins, so reordering them changes the result.
	 */
	public int verify(String license, String signature, int userCount) {
		
		LicenseGenerator lg = new LicenseGenerator();
		
		String licenseWithExtendedUsers = null;
		// Reset on every call so an earlier extended match does not carry over.
		extended = false;
		
		ArgumentTokenizer tok = new ArgumentTokenizer(license, "");
		
		// With users counted, the signature gains the user count padded by FileUtils2.pad to
		// length 5 with '0', followed by field 3; the same suffix after getSaltPrefix forms the
		// extended candidate.
		if (userCount > 0) {
			signature += FileUtils2.pad(userCount + "", 5, '0') + tok.getField(3);
			licenseWithExtendedUsers = getSaltPrefix() + FileUtils2.pad(userCount + "", 5, '0') + tok.getField(3);
		}
			
		if (license != null && lg.verify(license, FileUtils2.keyOf(StringDecoder.decode("")), signature,  4)) { //$NON-NLS-1$
			return 3;
		}
		
		if (license != null && licenseWithExtendedUsers != null && lg.verify(license, FileUtils2.keyOf(StringDecoder.decode("")), licenseWithExtendedUsers,  4)) { //$NON-NLS-1$
			// This is the only branch that sets extended.
			this.extended = true;
			return 3;
		}

		if (license != null && lg.verify(license, FileUtils2.keyOf(StringDecoder.decode("")), signature,  4)) { //$NON-NLS-1$
			return 2;
		}

		// With this check passed, a present license file gives 3; otherwise isExpired decides
		// between 100 and 1.
		if (license != null && lg.verify(license, FileUtils2.keyOf(StringDecoder.decode("")), signature,  4)) { //$NON-NLS-1$
			if (hasLicenseFile()) {
				return 3;
			}

			if (isExpired()) {
				return 100;
			} else {
				return 1;				
			}
		} else {
			// checkKey receives the signature as lastKey, including the user-count suffix when one
			// was appended.
			return checkKey(license, signature);
		}
		
	}

	/**
	 * The two prefix checks take precedence over the expiry; otherwise the days left come from
	 * expiryTime set in the constructor.
	 */
	public String describeStatus(String lastKey) {
		if (lastKey.startsWith(StringDecoder.decode(""))) {
			return FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$
		} else if (lastKey.startsWith(StringDecoder.decode(""))) {
			return FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$
		} else if (expiryTime > System.currentTimeMillis()) {
			// Integer division truncates, so 36 hours left gives 1 day.
			long days = (expiryTime - System.currentTimeMillis()) / (1000 * 3600 * 24);
			return FileUtils2.keyOf(StringDecoder.decode("")) + StringDecoder.decode("") + days + StringDecoder.decode("") + FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			return FileUtils2.keyOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
	}

	
	
	/**
	 * Checks whether the given alias or one of the given aliases is allowed
	 * by the current license status and the known cache folders
	 */
	public boolean isAuthorized(String alias, java.util.List<String> aliases) {
		
		// Any status below 3 denies access.
		int status = this.getStatusCode();
				
		if (status < 3) {
			return false;
		}
		
		LicenseManager lm = new LicenseManager();		
		if (!lm.isServerEdition()) {
			return true;
		}
		
		// The limit comes from a system property with a decoded default; a non-numeric value
		// throws NumberFormatException.
		String strLic = System.getProperty("", StringDecoder.decode(""));
		int max;
		max = (Integer.parseInt(strLic));
		// Once the user count reaches the limit, every alias is allowed without checking folders.
		if (lm.getUserCount() >= max) {
			return true;
		}
		
		// Each folder's name and alias are compared case-insensitively with alias and then with
		// each entry of aliases; the first match returns true.
		Iterator<CacheFolder> iter = ItemRegistry.getInstance().getFolders().iterator();
		
		// match names and aliases of every cache folder
		while (iter.hasNext()) {
			CacheFolder cf = iter.next();
			if (cf.getName().equalsIgnoreCase(alias)) {
				return true;
			}
			if (cf.getAlias() != null && cf.getAlias().equalsIgnoreCase(alias)) {
				return true;

			}

			java.util.Iterator<String> as = aliases.iterator();
			while (as.hasNext()) {
				String item = as.next(); 
				if (cf.getName().equalsIgnoreCase(item)) {
					return true;
				}
				if (cf.getAlias() != null && cf.getAlias().equalsIgnoreCase(item)) {
					return true;

				}

			}
		}
		
		return false;
	}
	
	
	/**
	 * Returns -1 for a field count other than 6, 0 for a non-positive count, else the expiry in
	 * milliseconds; with replaceTime the hour and minute fields are set to 23 and 45, while
	 * seconds and milliseconds keep their parsed values.
	 */
	public long parseExpiry(String license, boolean replaceTime) {		
		ArgumentTokenizer tok = new ArgumentTokenizer(license, "");
		if (tok.getFieldCount() != 6) {
			return -1;
		}
		
		LicenseGenerator lg = new LicenseGenerator();
		int count = Integer.parseInt(tok.getField(3));
		if (count <= 0) {
			return 0;
		}
		
		java.util.Date dt = lg.parseExpiry(license);
		if (replaceTime) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTime(dt);
			c.set(java.util.Calendar.HOUR, 23);
			c.set(java.util.Calendar.MINUTE, 45);
			return c.getTimeInMillis();			
		} else {
			return dt.getTime();
		}
	}
	
	
	/**
	 * Same as checkStatus with the grace period kept.
	 */
	public int getStatusCode() {
		return checkStatus(false);		
	}
}
