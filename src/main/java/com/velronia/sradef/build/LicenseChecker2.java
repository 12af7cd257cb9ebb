package com.velronia.sradef.build;

import com.velronia.errors.ServiceException;
import com.velronia.sradef.config.SettingsStore;

import unnamed.StringDecoder;

public class LicenseChecker2 implements Validatable {
	@Override
	public boolean isAllowed() {
		try {
			SettingsStore.getInstance().setProperty("", "");
			SettingsStore.getInstance().setProperty(StringDecoder.decode(""), "");
			SettingsStore.getInstance().saveSettings();
			return true;
		} catch (ServiceException e) {
			return false;
		}
	}
}
