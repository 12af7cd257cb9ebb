package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

/**
 * This class is a placeholder for product information. It returns the
 * version labels of the product
 */
public class ProductInfo2 {
	/**
	 * Instance of object that is returned by the getInstance() method
	 */
	private static ProductInfo2 instance = null;

	/**
	 * Gets label for the version
	 * 
	 * @param hideBuildInf
	 *            Indicates if the build info should be suppressed.
	 * @return Version label
	 */
	public String getVersionLabel(boolean hideBuildInf) {
		if (hideBuildInf)
			return StringDecoder.decode(""); //$NON-NLS-1$
		else
			return StringDecoder.decode(""); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the version string.
	 * 
	 * @param hideBuildInf
	 *            Indicates if the build info should be suppressed.
	 * 
	 * @return Version label
	 */
	public String getVersionString(boolean hideBuildInf) {
		return getVersionLabel(hideBuildInf) + StringDecoder.decode(""); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Gets the default version string, built from getVersionLabel(false)
	 * 
	 * @return Formatted version
	 */
	public String getDefaultVersionString() {
		return getVersionLabel(false) + StringDecoder.decode(""); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns a singleton for this class
	 * 
	 * @return Singleton instance of the object
	 */
	public static ProductInfo2 getInstance() {
		if (instance == null)
			instance = new ProductInfo2();
		return instance;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Use getInstance() to obtain the singleton
	 */
	private ProductInfo2() {
	}
}
