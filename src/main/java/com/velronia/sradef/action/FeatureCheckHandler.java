/*
 * Checks one setting in the shared SettingsStore and forwards to one of two error views depending
 * on whether it is enabled. In both cases process reports the request as handled.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class FeatureCheckHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		if (SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

}
