package com.velronia.wefmanager.license;

import unnamed.StringDecoder;

/**
 * Represents the information about a license.
 */
public class LicenseInfo {
	
	public LicenseInfo() {
		
	}

	/** 
	 * Whether this installation is activated
	 */
	public boolean activated;
	public boolean renewable;
	/** Whether the order is the first one, and whether it adds users to a running licence */
	public boolean initialOrder;
	public boolean upgrade;
	
	public boolean enabled = true;
	
	public String licenseModel;
	
	public String tag;

	public String label;

	public String email;
	
	/**
	 * The cost of this license
	 */
	public float price;
	
	public String note;

	public String serial;
	
	/**
	 * Number of licensed users
	 */
	public int userCount;
	
	/**
	 * The date when the license expires
	 */
	public long expiryTime;
	
	public String currencyCode = "";
	
	public String reference;
	
	/**
	 * Whether this is a server edition license
	 */
	public boolean serverEdition;

	/**
	 * Returns a readable summary of the license settings
	 */
	public String summarize() {
		return StringDecoder.decode("") + activated + StringDecoder.decode("") + price + StringDecoder.decode("") + currencyCode + StringDecoder.decode("") +
				serverEdition + StringDecoder.decode("") + licenseModel + StringDecoder.decode("") + userCount + StringDecoder.decode("") + expiryTime;
	}
}
