package com.velronia.wefmanager.branding;

import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;

/**
 * This class serves as a placeholder for license capabilities
 */
public class LicenseLimits {

	public static final byte LEVEL_NONE = 0;
	public static final byte LEVEL_MAX = (byte) 100;
	public static final byte LEVEL_ONE = (byte) 1;
	public static final byte LEVEL_TWO = (byte) 2;
	public static final byte LEVEL_THREE = (byte) 3;

	/**
	 * User limit
	 */
	private int userLimit = Integer.MAX_VALUE;

	/**
	 * Current user (or license) level
	 */
	private int licenseLevel = -1;

	/**
	 * Singleton instance
	 */
	private static LicenseLimits instance = null;

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Determines if the level is at least 2
	 * 
	 * @return True if at least level 2
	 */
	public boolean isLevelAtLeast2() {
		if (licenseLevel >= 2)
			return true;
		return false;
	}// EOM

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Refreshes the user limits
	 */
	public void refresh() {
		load();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Loads the license level and the user limit
	 */
	public void load() {
		licenseLevel = new LicenseChecker().checkStatus(true);

		userLimit = SettingsStore.getInstance().getInt("userCount", Integer.MAX_VALUE); //$NON-NLS-1$

		// This license type has no user limit
		if (new LicenseManager().getLicenseType() == 1) {
			userLimit = Integer.MAX_VALUE;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Determines if the level is at least 3
	 * 
	 * @return True if at least level 3
	 */
	public boolean isLevelAtLeast3() {
		if (licenseLevel >= 3)
			return true;
		return false;
	}// EOM

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Constructs a license limits object and loads its values
	 */
	private LicenseLimits() {
		load();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Gets the number of maximum allowed users
	 * 
	 * @return User limit
	 */
	public int getUserLimit() {
		return userLimit;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the current license level
	 * 
	 * @return License level
	 */
	public int getLicenseLevel() {
		if (licenseLevel == -1) { // Not loaded yet
			load();
		}
		return licenseLevel;
	}// EOM

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the singleton instance
	 * 
	 * @return Instance
	 */
	public static LicenseLimits getInstance() {
		if (instance == null) {
			instance = new LicenseLimits();
		}

		return instance;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
}// EOC
