/*
 * Answers a watchdog ping by having KennelKeeper build a response from the server start time and
 * dispatching that text. A refresh parameter first clears the cached license fetch time and
 * fetches the expiry again.
 */
package com.velronia.wefmanager.pages;

import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.wefmanager.cache.LicenseManager;

public class WatchdogPingPage extends BaseServlet {

	@Override
	public boolean process() {
		String refresh = request.getParameter(unnamed.A.F(""));
		if (refresh != null) {
			LicenseManager.getInstance().resetFetchTime();
			LicenseManager.getInstance().fetchExpiry(false);
		}
		
		// An unset property defaults to "false", and stats are hidden only when the value equals
		// the fixed string.
		boolean hideStats = System.getProperty("hide.watchdog.stats", "false").equals(unnamed.A.F("")); 
		KennelKeeper watchdog = new KennelKeeper();
		String jsonResponse = watchdog.createPingResponse(hideStats, ShutdownManager.getInstance().getStartTime());
		dispatchView(jsonResponse);
		return true;
	}

}
