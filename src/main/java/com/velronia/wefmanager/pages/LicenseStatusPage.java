/*
 * Builds the license status page for the current user. A sync command instead sends the
 * support-expiration notice and forwards to a view whose name ends in the returned status number.
 * Otherwise the page reads the server id and payment message from settings and checks the license
 * status. It forwards early when a license file exists; if not, it sets attributes for
 * server-edition user count and expiry, payment options, expiry and validity through updateStatus,
 * and a status derived from the server id. Admin level, status and license extension then pick at
 * most one of two closing attributes.
 */
package com.velronia.wefmanager.pages;

import com.velronia.wefmanager.web2.ActionBase;
import com.velronia.errors.CodedException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.util.AutoUpdater;

public class LicenseStatusPage extends ActionBase {
	/**
	 * Does nothing below user level 2; each of the two boolean flags sets a fixed message and
	 * returns before any license lookup.
	 */
	private void updateStatus(String cifsServerId, boolean editionChanged, boolean noLicenseFile) {
		if (dispatcher.getUserLevel() >= 2) {
			
			if (noLicenseFile) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				request.setAttribute(unnamed.A.F(""), "");
				return;
			}
			if (editionChanged) {

				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				request.setAttribute(unnamed.A.F(""), "");
				return;
			}
			
			boolean forceLoad = com.velronia.wefmanager.cache.LicenseManager.getInstance().getFetchTime() < System.currentTimeMillis() - 300000L; // record date is older than 5 minutes
			if (forceLoad) {
				PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F(""));
			}
			
			long expDate = com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(forceLoad);
			boolean valid; 
			try {
				valid = com.velronia.wefmanager.cache.LicenseManager.getInstance().checkLicense(false);
			} catch (CodedException e) {
				boolean checkFailed = true;
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				request.setAttribute(unnamed.A.F(""), checkFailed + "");
				return;
			}
			// Expiry values are bucketed: 500 gets the first fixed message, exactly 1000 the
			// second, a time one day ago the formatted date wrapped in a message, and a future
			// time the plain formatted date.
			if (expDate < 1000L) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			} else if (expDate == 1000L) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			} else if (expDate < System.currentTimeMillis()) {
				StringBuilder sb = new StringBuilder(unnamed.A.F(""));
				sb.append(FileUtils2.formatTime(expDate));
				sb.append(unnamed.A.F(""));
				request.setAttribute(unnamed.A.F(""), sb.toString());
			} else if (expDate > 0) {
				request.setAttribute(unnamed.A.F(""), FileUtils2.formatTime(expDate));
			} else {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			}
			request.setAttribute(unnamed.A.F(""), valid + "");

			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));

			// This LicenseManager is the license-package class, not the cache singleton used for
			// the expiry above.
			LicenseManager mgr = new LicenseManager();
			if (!mgr.isRecentlyRenewed()) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			}
		}
	}

	@Override
	public boolean process() {
		setResult(unnamed.A.F(""));
		setTable(new String[][] { { "", unnamed.A.F("") }, { unnamed.A.F(""), unnamed.A.F("") } });
		
		super.process();
		String sync = request.getParameter(unnamed.A.F(""));
		if (sync != null && sync.equals(unnamed.A.F(""))) {
			int status = AutoUpdater.getInstance().notifyAdminAboutSupportExpiration();
			forwardToView(unnamed.A.F("") + status);
			return true;

		}

		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		String cifsServerId = SettingsStore.getInstance().getString("", unnamed.A.F("")).trim();
		String paymentMessage = SettingsStore.getInstance().getString("", unnamed.A.F("")).trim();
		request.setAttribute("", paymentMessage);
		String sn = dispatcher.getUserName();
		if (sn == null) {
			sn = "";
		}
		// Only level 2 exactly sees the raw server id, unlike the checks using 2 or above.
		if (dispatcher.getUserLevel() == 2) {
			request.setAttribute(unnamed.A.F(""), cifsServerId);
		}
		
		LicenseChecker checker = new LicenseChecker();
		int status = checker.checkStatus(true);
		
		LicenseManager licMgr = new LicenseManager();
		boolean isServerEdition = licMgr.isServerEdition();

		// With a license file present, the page forwards here and skips every edition, payment and
		// status attribute below.
		if (checker.hasLicenseFile()) {
			request.setAttribute(unnamed.A.F(""), "");
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			request.setAttribute(unnamed.A.F(""), "");
			forward(unnamed.A.F(""));
			return true;
		}
		if (isServerEdition) {
			if (isServerEdition) {
				int count = licMgr.getUserCount();
				request.setAttribute(unnamed.A.F(""), 
						unnamed.A.F("") + count + unnamed.A.F(""));
				// parseExpiry is called again for formatting; a result of 0 selects a fixed
				// message, and any other value is shown as a duration.
				if (checker.parseExpiry(cifsServerId, false) == 0) {
					request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				} else {
					request.setAttribute(unnamed.A.F(""), FileUtils2.formatDuration(checker.parseExpiry(cifsServerId, false))); 
					request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				}
			} else {
				request.setAttribute(unnamed.A.F(""), "");
			}
		}
		
		boolean isAdmin = dispatcher.getUserLevel() >= 2; 
		if (licMgr.getLicenseType() == 2 && isAdmin) {
			if (VelroniaPaymentGateway.getInstance().isAvailable()) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			}
			String msg = "";
			if (licMgr.isInstalled()) {
				msg = "";
			} else {
				msg = unnamed.A.F("");
			}
			request.setAttribute(unnamed.A.F(""), msg);
		}

		// isServerEdition fills the noLicenseFile parameter, so for server edition updateStatus
		// sets only its fixed message and does no expiry lookup.
		updateStatus(cifsServerId, false, isServerEdition);
		boolean supportExpired = false;
		// A 31-character id is classified by whether its sixteenth character is '2'. A
		// 41-character id must split into exactly six tokens, and the checker then describes the
		// second token. Any other length gets a fixed attribute.
		if (cifsServerId.length() == 31 || cifsServerId.length() == 41) {
			if (cifsServerId.length() == 31) {
				request.setAttribute(unnamed.A.F(""), cifsServerId.toCharArray()[15] == '2' ? unnamed.A.F("") : unnamed.A.F(""));
			} else {
				ArgumentTokenizer tokenizer = new ArgumentTokenizer(cifsServerId, "");
				if (tokenizer.countTokens() == 6) {
					request.setAttribute(unnamed.A.F(""), checker.describeStatus(tokenizer.getToken(1)));
					supportExpired = status == 2 && isAdmin;
				} else {
					request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				}
			}
			// A status from 2 to 10 clears the admin flag, though an extended license sets it back
			// below.
			if (status > 1 && status <= 10) {
				isAdmin = false;
			}
		} else {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		}
		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		boolean bd = licMgr.getLicenseType() == 2;
		if (bd) { request.setAttribute(unnamed.A.F(""), bd + ""); }
		if (checker.isExtended()) {
			isAdmin = true;
		}
		// The admin attribute wins; the support-expired one appears only when isAdmin ended false
		// after a six-token id with status 2 was seen by an admin.
		if (isAdmin) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		} else if (supportExpired) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		}
		forward(unnamed.A.F(""));
		return true;
	}
}
