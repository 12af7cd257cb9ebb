/*
 * Builds a status page from four checks that process runs in a fixed order: a version check, an
 * external reachability test of three configured ports, a test e-mail, and a firewall report. Each
 * writes its results as request attributes, and then one page is forwarded to. Each check first
 * looks for a request parameter; when it is present, the check writes default values and skips the
 * real work. An optional parameter asks FirewallManager to configure ports before the checks.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.wefmanager.cache.IntegerListReader;
import com.velronia.wefmanager.firewall.FirewallManager;

import java.util.List;

import unnamed.StringDecoder;

public class StatusAction extends ActionBase {
	
	/**
	 * Asks FirewallManager for a port's code and appends a text for codes 3, 4 and 2. It returns
	 * false only for 4 and 2, so code 3 still counts as usual and other codes append nothing.
	 * Ports of 0 or below, such as the -1 default of an unset setting, are skipped and count as
	 * usual.
	 */
	private boolean appendStatusCode(StringBuffer bufferToAppend, int portToCheck) {
		boolean statusual = true;
		if (portToCheck > 0) {
			int code = FirewallManager.getInstance().checkPort(portToCheck);
			if (code == 3) {
				bufferToAppend.append(StringDecoder.decode("")).append(portToCheck).append(StringDecoder.decode(""));
			} else if (code == 4) {
				bufferToAppend.append(StringDecoder.decode("")).append(portToCheck).append(StringDecoder.decode(""));
				statusual = false;
			} else if (code == 2) {
				bufferToAppend.append(StringDecoder.decode("")).append(portToCheck).append(StringDecoder.decode(""));
				statusual = false;
			}
		}
		
		return statusual;
	}
	
	// E-Mail Processing Sub Routines
	private void testConnection() {
		
		// Result codes as set below: 0 when nothing has failed yet, 2 for a failed first send (1
		// when that error's code is 1), 3 for a failed second send, and 100 when both sends
		// succeed.
		int emailTest=0;
		String emailResults="";

		String adminEmail = SettingsStore.getInstance().getString("");
		
		
		String test = request.getParameter(StringDecoder.decode(""));
		// With the parameter present, code 0 and empty results are published and no mail is sent.
		if (test == null) {
			// Do nothing
		} else {
			request.setAttribute(StringDecoder.decode(""), emailTest + "");
			request.setAttribute(StringDecoder.decode(""), emailResults);
			request.setAttribute("", adminEmail);
			return;
		}
	
		AddressUtils addressUtils = buildMailSettingsFor(StringDecoder.decode(""));
		String subject = StringDecoder.decode("");
		String message = StringDecoder.decode("");

		try {
			// The first send goes to the configured admin address.
			addressUtils.sendMail(adminEmail, "", "",
					subject, message);		
		} catch (CodedException codedException) {
			// Email error, could not send the messages
			emailTest = 2;
			if (codedException.getErrorCode() == 1) {
				emailTest = 1;
			}
			emailResults = codedException.getMessage();
		}

		// The second send runs only after the first succeeded, to an address read with a default.
		// adminEmail is overwritten, so the attribute below shows the second address.
		if (emailTest == 0) {
			// Did not get any error
			adminEmail = SettingsStore.getInstance().getStringWithDefault(StringDecoder.decode(""), StringDecoder.decode(""));

			try {
				addressUtils.sendMail(adminEmail, "", "", subject, message);
				emailTest = 100;
			} catch (CodedException codedException) {
				// Email error, could not send the messages
				emailTest = 3;
				emailResults = codedException.getMessage();
			}
		}

		request.setAttribute(StringDecoder.decode(""), emailTest + "");
		request.setAttribute(StringDecoder.decode(""), emailResults);
		request.setAttribute("", adminEmail);
	}
	
	/**
	 * Sends the positive configured ports, joined with a separator, to a URL built from a base URL
	 * setting, and reads back a list of integers. A port found in the list gets status 1, a port
	 * not found gets 2, and any failure sets all three to 3. With no positive port nothing is
	 * fetched and all stay 0. For example, settings 80, -1 and 81 send two ports; a reply holding
	 * only 80 gives 1 for the first, 2 for the third, and 2 for the unset one unless the reply
	 * holds -1.
	 */
	private void checkPorts() {
		String baseUrl = SettingsStore.getInstance().getStringWithDefault("", "");
		StringBuffer unavailablePorts = new StringBuffer();
		
		int port80=SettingsStore.getInstance().getInt("", -1);
		int port2040=SettingsStore.getInstance().getInt("",-1);
		int port81=SettingsStore.getInstance().getInt("",-1);

		
		int port80Status = 0;
		int port2040Status = 0;
		int port81Status = 0;


		String test = request.getParameter(StringDecoder.decode(""));
		if (test == null) {
			// Do nothing
		} else {
			request.setAttribute(StringDecoder.decode(""), port80Status + "");
			request.setAttribute(StringDecoder.decode(""), port2040Status + "");
			request.setAttribute(StringDecoder.decode(""), port81Status + "");
			request.setAttribute("", port80);
			request.setAttribute("", port2040);
			request.setAttribute("", port81);
			return;
		}
		
		if (port80 > 0) 
			unavailablePorts.append(port80);
		
		if (port2040 > 0) {
			// A separator is added only after an earlier port, so the list never starts with one.
			if (unavailablePorts.length() > 0) unavailablePorts.append(StringDecoder.decode(""));
			unavailablePorts.append(port2040);
		}
		
		if (port81 > 0) {
			if (unavailablePorts.length() > 0) unavailablePorts.append(StringDecoder.decode(""));
			unavailablePorts.append(port81);
		}

		if (unavailablePorts.length() > 0) {
			String checkUrl = baseUrl + StringDecoder.decode("") + unavailablePorts.toString();
		
			try {
				String codesRead = FileUtils2.fetchUrl(checkUrl, 30000);
				IntegerListReader reader = new IntegerListReader(codesRead);
				List<Integer> numberList = reader.readIntegers();
				if (numberList.contains(port80)) {
					port80Status=1;
				} else {
					port80Status=2;
				}
				
				if (numberList.contains(port2040)) {
					port2040Status=1;
				} else {
					port2040Status=2;
				}

				if (numberList.contains(port81)) {
					port81Status=1;
				} else {
					port81Status=2;
				}
			} catch (Throwable e) { 
				PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
				port80Status=3;
				port2040Status=3;
				port81Status=3;
				
			}
		}
		
		request.setAttribute(StringDecoder.decode(""), port80Status + "");
		request.setAttribute(StringDecoder.decode(""), port2040Status + "");
		request.setAttribute(StringDecoder.decode(""), port81Status + "");
		request.setAttribute("", port80);
		request.setAttribute("", port2040);
		request.setAttribute("", port81);

	}

	// Firewall Processing sub routines
	private void buildStatusReport() {

		String test = request.getParameter(StringDecoder.decode(""));
		if (test == null) {
			// Do nothing
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return ;
		}
		
		
		int firewallStatus = FirewallManager.getInstance().getFirewallStatus();
		// Statuses 100, 1 and 200 get one value and every other status gets an empty string; only
		// status 1 goes on to check the ports.
		if (firewallStatus == 100 || firewallStatus == 1 || firewallStatus == 200) 
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else
			request.setAttribute(StringDecoder.decode(""), "");

		String message = StringDecoder.decode("");

		StringBuffer bufferToAppend = new StringBuffer();

		if (firewallStatus == 1) {
			// Check the three configured ports

			int port = SettingsStore.getInstance().getInt("", -1);
			// Each failing port replaces the message, while the texts of all checked ports build
			// up in one buffer.
			if (!appendStatusCode(bufferToAppend, port)) {
				message = StringDecoder.decode("");
			}

			port = SettingsStore.getInstance().getInt("", -1);
			if (!appendStatusCode(bufferToAppend, port)) {
				message = StringDecoder.decode("");
			}

			port = SettingsStore.getInstance().getInt("", -1);
			if (!appendStatusCode(bufferToAppend, port)) {
				message = StringDecoder.decode("");
			}
		}
		
		request.setAttribute(StringDecoder.decode(""), message + "" );
		// The StringBuffer object itself is stored, not a String.
		request.setAttribute(StringDecoder.decode(""), bufferToAppend );
	}
	
	@Override
	public boolean process() {
		super.process();
		
		// A missing option, or any value other than the expected one, skips port configuration;
		// when it runs, it runs before every check below.
		String option = request.getParameter(StringDecoder.decode(""));
		if (option == null) {
			
		} else if (option.equals(StringDecoder.decode(""))) {
			FirewallManager.getInstance().configurePorts();
		}

		
		// checkLicense's return value is ignored.
		checkLicense();
		
		checkPorts();
		testConnection();
		buildStatusReport();
		
		String jspName = StringDecoder.decode("");
		forward(jspName);
		return true;
	}
	
	/**
	 * Sets the version attributes: an empty value when UpdateTask reports a valid version, another
	 * value when it does not. A CodedException is logged with its stack trace and returns false
	 * without setting the final attribute.
	 */
	private boolean checkLicense() {
		
		String test = request.getParameter(StringDecoder.decode(""));
		if (test == null) {
			
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		try {
			boolean valid = UpdateTask.getInstance().checkVersion();
			if (valid) {
				
				request.setAttribute(StringDecoder.decode(""), "");
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}
		catch (CodedException err) {
			PerfLog.log2(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(err.getMessage()).toString(), err);
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		return true;
	}
}
