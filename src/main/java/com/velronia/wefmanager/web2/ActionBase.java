/*
 * Base servlet action with helpers that put values on the current request as attributes for the
 * page that renders it. process sets one extra attribute when the dispatcher's user state is 2 or
 * higher and returns true. isAvailable2 asks a LicenseChecker for a status.
 */
package com.velronia.wefmanager.web2;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.cache.LicenseChecker;

import unnamed.StringDecoder;

public class ActionBase extends BaseServlet {

	public static final String EMPTY_VALUE = "";

	/**
	 * Stores the value as a request attribute and also returns it to the caller.
	 */
	protected String takeValue() {
		String value = StringDecoder.decode("");
		
		request.setAttribute("", value);
		return value;
	}

	protected void setResult(String result) {
		request.setAttribute(StringDecoder.decode(""), result);
	}
	
	// A license status below 3 means the feature is not available.
	protected boolean isAvailable2() {		
		
		// A new LicenseChecker is created on every call.
		LicenseChecker checker = new LicenseChecker();
		int licenseStatus = checker.checkStatus(true);
		
		if (licenseStatus < 3)
			return false;

		return true;
	}

	@Override
	public boolean process() {
		
		if (dispatcher.getUserState() >= 2) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		return true;
	}

	protected void resetState() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Stores the array itself under a single attribute for the page to read.
	 */
	protected void setTable(String[][] table) {
		request.setAttribute(StringDecoder.decode(""), table);
	}

	protected void setPageTitle(String title) {
		request.setAttribute("pageTitle", title);
	}
}
