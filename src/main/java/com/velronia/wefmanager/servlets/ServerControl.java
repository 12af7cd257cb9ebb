package com.velronia.wefmanager.servlets;

import com.velronia.errors.ServiceException;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.TrialTimer;
import com.velronia.wefmanager.web2.ActionBase;
import unnamed.StringDecoder;

/**
 * Handles server control commands.
 */

public class ServerControl extends ActionBase {

	@Override
	public boolean process() {

		String cmd = request.getParameter(StringDecoder.decode(""));

		if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			try {
				if (request.getParameter(StringDecoder.decode("")) != null) {
					new LicenseChecker().clearStoredLicense();
				}else {
					SettingsStore.getInstance().setProperty("","");
					SettingsStore.getInstance().save();
				}
				forwardToView(StringDecoder.decode(""));
				return true;
			}catch(ServiceException se) {
				forwardToView("");
				return true;
			}
		}

		if (cmd != null && cmd.equals("")) {
			new TrialTimer().recordTimestamp();
			forwardToView(StringDecoder.decode(""));
			return true;
		}

		sendNotFound();
		return true;
	}

}
