/*
 * Fetches a list of integer codes from the discovery host, passing the configured discovery and
 * syslog ports in the URL, and forwards them to a view. A single negative code switches the page
 * to a second view that lists only the absolute values of the negative codes. A fetch failure and
 * a parse failure each forward to their own view, and any other command forwards to the default
 * view.
 */
package com.velronia.wefmanager.pages;

import com.velronia.wefmanager.web2.DiscoveryWizard;
import com.velronia.wefmanager.web2.ActionBase;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.IntegerListReader;

import java.util.List;

public class DiscoveryPage extends ActionBase {

	@Override
	public boolean process() {
		super.process();
		String cmd = request.getParameter(unnamed.A.F(""));
		if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			showCodes();
		} else {
			forwardDefault();
		}
		return false;
	}
	
	private void showCodes() {
		int discoveryPort = SettingsStore.getInstance().getInt("", 0);
	 	int syslogPort = SettingsStore.getInstance().getInt("", 0);
	 	String params = "";
		// Each port is added only when positive, and the two are joined by a separator when both
		// are set: discovery 514 with syslog 0 gives "514", while 0 with 601 gives "601".
		if (discoveryPort > 0) {
			params = discoveryPort + "";
		}
		if (syslogPort > 0) {
			if (params.length() > 0) {
				params += unnamed.A.F("") + syslogPort;
				
			} else {
				params = syslogPort + "";
			}	
		}
	 	

		String url = DiscoveryWizard.getDiscoveryHost() + unnamed.A.F("") + params;
		try {
			String text = FileUtils2.fetchUrl(url);

			try {
				IntegerListReader logList = new IntegerListReader(text);
				List accessCodes = logList.readIntegers();
				
				int mode = 1;
				String values = "";
				String ivalues = "";
				for (int i = 0; i < accessCodes.size(); i++) {
					// One negative code sets mode to 0 for the whole list, so the positive codes
					// collected alongside are not shown: [3, -7, 5] forwards "7" to the second
					// view.
					if (((Integer)accessCodes.get(i)).intValue() < 0) {
						mode = 0;	// a negative value was found
						if (ivalues.trim().length() == 0) {
							ivalues = "" + ((Integer)accessCodes.get(i)).intValue() * -1;
						} else {
							ivalues += unnamed.A.F("") + ((Integer)accessCodes.get(i)).intValue() * -1;
						}
					} else {
						if (values.trim().length() == 0) {
							values = "" + ((Integer)accessCodes.get(i)).intValue();
						} else {
							values += unnamed.A.F("") + ((Integer)accessCodes.get(i)).intValue();
						}
					}
				} 
				if (mode == 1) {
					request.setAttribute(unnamed.A.F(""), values);
					forward(unnamed.A.F(""));
				} else {
					request.setAttribute(unnamed.A.F(""), ivalues);
					forward(unnamed.A.F(""));
				}
				return;
			} catch (ServiceException e1) {
				PerfLog.log2(PerfLog.ERROR, this, e1.getMessage(), e1);
				forwardError(unnamed.A.F(""), unnamed.A.F(""));
				return;				
			}

		} catch (CodedException e) {
			forward(unnamed.A.F(""));
		}
	}
	
	private void forwardDefault() {
		forward(unnamed.A.F(""));
	}


}
