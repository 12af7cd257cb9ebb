package com.velronia.wefmanager.util;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.wefmanager.branding.ProductInfo2;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.wefmanager.license.LicenseManager;

/**
 * Tells the administrator by mail when support runs out soon, and when the update server
 * offers a newer build.
 */
public class AutoUpdater {

	private static AutoUpdater instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AutoUpdater getInstance() {
		if (instance == null) {
			instance = new AutoUpdater();
		}
		return instance;
	}

	/**
	 * @return 0 when support does not run out soon, else the MailSender status of the mail
	 */
	public int notifyAdminAboutSupportExpiration() {
		LicenseManager lm = new LicenseManager();
		if (!lm.isExpiringSoon()) {
			return 0;
		}
		String product = ProductInfo2.getInstance().getVersionLabel(true);
		// The mail text is the version label and the days left, e.g. "label: 12".
		return new MailSender().sendToAdmin("", product, product + ": " + lm.getDaysRemaining());
	}

	/**
	 * Asks the update server for the latest build and mails the administrator when it is newer.
	 * @param userInitiated also mail when there is no newer build
	 */
	public void sendNotificationForUpdate(boolean userInitiated) {
		UpdateTask task = UpdateTask.getInstance();
		boolean newer;
		try {
			newer = task.checkVersion();
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			return;
		}
		// A user-initiated check mails the installed and latest versions even when they are the
		// same.
		if (newer || userInitiated) {
			String product = ProductInfo2.getInstance().getVersionLabel(true);
			new MailSender().sendToAdmin("", product,
					product + ": " + task.getInstalledVersion() + " / " + task.getLatestVersion());
		}
	}
}
