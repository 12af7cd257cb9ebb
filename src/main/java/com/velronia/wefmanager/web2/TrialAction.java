package com.velronia.wefmanager.web2;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ProductInfo2;
import com.velronia.wefmanager.cache.LicenseManager;

import unnamed.StringDecoder;

public class TrialAction extends ActionBase {

	@Override
	public boolean process() {

		if (LicenseLimits.getInstance().getLicenseLevel() < 2) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			activate();
		} else {
			checkTrial();
		}
		return true;
	}

	private void activate() {
        try {
            if (!SettingsStore.getInstance().hasSetting(StringDecoder.decode(""), StringDecoder.decode(""))) {
                SettingsStore.getInstance().setSetting(StringDecoder.decode(""), StringDecoder.decode(""), (short) 4);
            }
            SettingsStore.getInstance().save();
        } catch (ServiceException se) {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
        }
		dispatcher.dispatchPage(StringDecoder.decode(""), request, response);
	}

	/**
	 * Display expiry information to the user about the product.
	 */
	private void checkTrial() {

		/*
		 * Fetch the expiry date
		 */
		long expiryDate = LicenseManager.getInstance().fetchExpiry(false);

		/*
		 * Fetch useful information, which would then be displayed in the jsp page
		 */
		if (!LicenseManager.getInstance().applyLicenseToRequest(request, 15)) {
			sendDefaultError();
			return;
		}

		request.setAttribute(StringDecoder.decode(""), ProductInfo2.getInstance().getVersionString(true) + StringDecoder.decode(""));

		/*
		 * If license has expired then let us show a message.
		 */
		if (expiryDate < System.currentTimeMillis()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}

		/*
		 * Make sure the license count is positive
		 */
		if (Float.parseFloat(request.getAttribute(StringDecoder.decode("")).toString()) <= 0.0f ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			sendDefaultError();
			return;
		}
		request.setAttribute("", FileUtils2.formatDate(expiryDate));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		/*
		 * If user tried to activate the product, we produce a page that shows the status. Otherwise show the generic page
		 */
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			forward(StringDecoder.decode(""));
		} else {
			forward(StringDecoder.decode(""));
		}

		/*
		 * Check for license expiry again in the background
		 */
		scheduleRestart();
	}

	/**
	 * Checks for license expiry again after 20 minutes in a background thread.
	 */
	private void scheduleRestart() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					/**
					 * Wait 20 minutes
					 */
					Thread.sleep(1200000L);
					/**
					 * Reset the previous fetch time so that the next fetch syncs right away
					 */
					LicenseManager.getInstance().resetFetchTime();
					/**
					 * Fetch the expiry again
					 */
					LicenseManager.getInstance().fetchExpiry(true);

				} catch (InterruptedException ie) {
					/**
					 * There is nothing to do here.
					 */
				}
			}
		};

		Thread th = new Thread(runnable);
		th.start();

		return;
	}
}
