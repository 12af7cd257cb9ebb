/*
 * Returns 2 when a system property marks the server as already listening on port 80, 1 when either
 * configured HTTP port setting is 80, and 0 otherwise.
 */
package com.velronia.wefmanager.branding;

import com.velronia.sradef.config.SettingsStore;

public class PortChecker {
	//---------------------------------------------------------------------------------------------------------------------------------------
	public static int getHttpPortStatus() {
		// Already listening on port 80
		if(System.getProperty("http.successfully.listening.on.port.80") != null) { //$NON-NLS-1$
			return 2;
		} else {
			// Both settings default to 0 when absent, so a missing setting never counts as 80.
			if(SettingsStore.getInstance().getInt("httpPort", 0) == 80 || SettingsStore.getInstance().getInt("httpPort2", 0) == 80) { //$NON-NLS-1$ //$NON-NLS-2$
				return 1;
			} else {
				return 0;
			}
		}
	}
	//---------------------------------------------------------------------------------------------------------------------------------------
}
