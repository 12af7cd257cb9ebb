/*
 * Keeps a locally stored license record in step with a remote account, with subclasses supplying
 * the support serial, company and expiry time. refreshSerial skips work if the record was checked
 * within seven days or has no account. Otherwise an expired license has its remote account deleted
 * and is cleared locally, and a valid one is pushed to the remote side through KennelKeeper.
 * resetTrialIfExpired moves the stored check time thirty days back, so the next refreshSerial
 * passes the seven-day gate.
 */
package com.velronia.sradef.build;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.LicenseRecord;
import com.velronia.watchdog.api.KennelKeeper;

import unnamed.StringDecoder;

public abstract class LicenseChecker {

	protected abstract String getSupportSerial();

	protected abstract String getSerialCompany();

	protected abstract long getExpiry();

	/**
	 * An expiry of 0 means no expiry; any other value is valid only while it lies in the future,
	 * so an expiry equal to the current millisecond already counts as expired.
	 */
	protected boolean isStillValid() {
		long expiry = getExpiry();
		if(expiry == 0) {
			return true;
		} else {
			if(expiry > System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns true only when the remote update succeeds; every skip, expiry or failure path
	 * returns false.
	 */
	public boolean refreshSerial() {

		LicenseRecord license = new LicenseRecord();
		
		// Checked within the last seven days
		boolean isChecked = license.getLastChecked() > System.currentTimeMillis() - 604800000L;

		// 604800000 ms is 7 × 24 × 3600 × 1000; for example, a record checked three days ago
		// returns here without any remote call.
		if(isChecked) {
			return false;
		}
		
		// Without a stored account there is nothing to refresh remotely.
		if(!license.exists() || license.getAccount() == null || license.getAccount().length() <= 0) {
			return false;
		}

		KennelKeeper kennelKeeper = new KennelKeeper();
		
		boolean isValid = isStillValid();
		// The local record is cleared and saved even when the remote delete throws, so the next
		// call stops at the missing-account check.
		if(!isValid) {
			try {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
				kennelKeeper.deleteAccount(license.getAccount());
			} catch (CodedException e) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + e.getMessage());
			}
			license.setAccount("");
			license.setRegistered(false);
			license.save();
			return false;
		}
		
		try {
			boolean b = kennelKeeper.updateSerialCompanyAndSupportExp(license.getAccount(), getSupportSerial(), getSerialCompany(), getExpiry());
			// On a false reply the account is unlinked locally and lastChecked is left unchanged.
			if(b) {
				license.setLastChecked(System.currentTimeMillis());
				license.save();
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
				return true;
			} else {
				license.setAccount("");
				license.setRegistered(false);
				license.save();
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
				return false;
			}
		} catch (CodedException e) {
			// The record is not touched here, so the account and the old lastChecked remain and
			// the next call tries the remote update again.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}

	public void resetTrialIfExpired() {
		LicenseRecord license = new LicenseRecord();
		
		if(!license.exists() || license.getAccount().trim().length() == 0) {
			return;
		}
		
		// Move the last check thirty days back
		license.setLastChecked(System.currentTimeMillis() - 2592000000L);
		license.save();
	}

}
