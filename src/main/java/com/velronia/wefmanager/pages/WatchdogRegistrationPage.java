/*
 * Supplies the server name, product, server type, company and registration rule used to register
 * this server with a watchdog service. Registration is allowed only when the license checker
 * reports status 3 and either the edition is server or getServerId returns a time still in the
 * future.
 */
package com.velronia.wefmanager.pages;

import com.velronia.util.NetworkUtils;
import com.velronia.sradef.action.ServerRegistrationPage;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;

import java.util.GregorianCalendar;

public class WatchdogRegistrationPage extends ServerRegistrationPage {

	@Override
	protected String getServerName() {
		return unnamed.A.F("") + NetworkUtils.getHostName2(); 
	}

	@Override
	protected String getProductName() {
		return SettingsStore.getInstance().getString("");
	}

	@Override
	protected KennelKeeper.WatchdogServerType getServerType() {
		return KennelKeeper.WatchdogServerType.wst_SynaMan;
	}

	@Override
	protected boolean isRegistrationEnabled() {
		LicenseChecker checker = new LicenseChecker();
		int status = checker.checkStatus(true); 
		if (status != 3) {
			return false;
		}
		
		LicenseManager licenseManager = new LicenseManager();
		if (licenseManager.isServerEdition()) {
			return true;
		}
		// Server edition already returned above, so this value is either the fetched expiry or a
		// fixed past time, and the past time always fails the check.
		long expiryDate = getServerId();
		if (expiryDate > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	@Override
	protected String getCompanyName() {
		return SettingsStore.getInstance().getString("company");
	}

	/**
	 * Returns an expiry time, not an identifier: 0 for server edition; a fixed past calendar time
	 * when the status is not 3 or the fetched expiry is below 100000; otherwise the fetched
	 * expiry, refetched only when the cache is stale.
	 */
	@Override
	public long getServerId() {
		LicenseManager licenseManager = new LicenseManager();
		if (licenseManager.isServerEdition()) {
			return 0;
		}
		LicenseChecker checker = new LicenseChecker();
		int status = checker.checkStatus(true); 
		if (status != 3) {
			return new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		}
		boolean forceLoad = com.velronia.wefmanager.cache.LicenseManager.getInstance().getFetchTime() < System.currentTimeMillis() - 3600000L; // cached value is older than one hour
		long dateMarker = com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(forceLoad); 
		if (dateMarker < 100000L) {
			return new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		}
		return dateMarker;
	}

	
	
}
