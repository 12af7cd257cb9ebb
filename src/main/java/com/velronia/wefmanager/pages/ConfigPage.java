/*
 * Handles a request in one of two ways, chosen by a command parameter. Without the expected
 * command, it fills a template file from the data directory with an access-gate result and a
 * stored setting, then forwards the rendered text to a view. With that command, it may invalidate
 * the session or set a user flag, and then renders through the dispatcher.
 */
package com.velronia.wefmanager.pages;

import com.velronia.wefmanager.web2.ActionBase;
import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.catalog.UserFlagsStore;

import java.io.File;
import java.util.Hashtable;

public class ConfigPage extends ActionBase {
	private String renderConfig() {
		File confFile = new File(AppConfig.getInstance().getDataDir(), unnamed.A.F(""));
		String homeTemplate = FileUtils2.readFile(unnamed.A.F(""), confFile);
		Hashtable h = new Hashtable();
		try {
			// If the gate check throws CodedException, a fixed fallback value goes under the key
			// instead, so the template still gets filled.
			h.put(unnamed.A.F(""), AccessGate.check(true));
		} catch (CodedException e) {
			h.put(unnamed.A.F(""), unnamed.A.F(""));
		}
		h.put(unnamed.A.F(""), SettingsStore.getInstance().getString(""));
		return FileUtils2.fillTemplate(homeTemplate, h, unnamed.A.F(""));
	}
	
	@Override
	public boolean process() {
		String cmd = request.getParameter(unnamed.A.F(""));
		// A missing command takes the same path as an unrecognised one, so a plain page load
		// always shows the rendered configuration.
		if (cmd == null || !cmd.equals(unnamed.A.F(""))) {
			String configuration = renderConfig();
			request.setAttribute(unnamed.A.F(""), configuration);
			forward(unnamed.A.F(""));		
			return true;			
		} 
		
		String sessionReset = request.getParameter(unnamed.A.F(""));
		if (sessionReset != null && sessionReset.equals("")) {
			// The method returns right after invalidating and redirecting, so the flag step and
			// the dispatcher render below are skipped for this request.
			request.getSession().invalidate();
			redirect("");
			return true;
		}
		String paymentCodeSaved = request.getParameter(unnamed.A.F(""));
		if (paymentCodeSaved != null && paymentCodeSaved.equals("")) {
			// Flag 2 is set for the dispatcher's current user name before rendering, so the
			// rendered view already sees the new flag.
			UserFlagsStore.getInstance().setFlag(dispatcher.getUserName(), 2L,	true);
		}
		
		dispatcher.render(unnamed.A.F(""), request, response);
		
		return true;
		
	}
}
