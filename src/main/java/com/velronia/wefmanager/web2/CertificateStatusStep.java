/*
 * Serves the settings page for three anti-virus engines: a ClamAV provider, a command-line
 * provider and an ICAP service, each fetched from the AntiVirusManager singleton by id and cast to
 * its type. process() sets the page result and table, sends installations below license level 3 to
 * another page, then picks save, test or show from a request parameter. Saving validates the form,
 * writes every field back to the providers and the manager, persists them with saveConfig, and
 * ends by rebuilding the page through showCertificateStatus. Testing scans a token file with each
 * enabled engine and writes a report straight to the response instead of forwarding.
 */
package com.velronia.wefmanager.web2;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.util.SocketClient;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.antivirus.AntiVirusManager;
import com.velronia.wefmanager.antivirus.ClamAvProvider;
import com.velronia.wefmanager.antivirus.CommandLineProvider;
import com.velronia.wefmanager.antivirus.IcapScanService;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.antivirus.ScanService;
import com.velronia.wefmanager.branding.LicenseLimits;

import unnamed.Strings;

/**
 * Shows, saves and tests the anti-virus scanner settings.
 */
public class CertificateStatusStep extends ActionBase {

	/**
	 * Copies each present engine's settings into request attributes as strings and forwards to the
	 * settings page. An engine whose lookup returns null adds no attributes. The combined flag is
	 * true when at least one present engine is enabled, so ClamAV off, command line on and ICAP
	 * off gives true.
	 */
	private void showCertificateStatus() {

		// Look up the Anti-Virus scanning engines
		ClamAvProvider clamAv = (ClamAvProvider) AntiVirusManager.getInstance().findProvider(1);
		CommandLineProvider cmdLine = (CommandLineProvider) AntiVirusManager.getInstance().findProvider(3);
		IcapScanService icap = (IcapScanService) AntiVirusManager.getInstance().findProvider(2);
		
		boolean isEnabled = false;
		
		/* ---------------------------------
		 * Setup The Clam AV Scan Options
		 * --------------------------------- */
		if(clamAv != null) {
			request.setAttribute(Strings.get (""), clamAv.isEnabled() + "");
			request.setAttribute(Strings.get (""), clamAv.getHostName());
			request.setAttribute(Strings.get (""), clamAv.getPort() + "");
			isEnabled = clamAv.isEnabled();
		}		
		
		/* ---------------------------------
		 * Setup The Command Line Options
		 * --------------------------------- */
		if(cmdLine != null) {
			request.setAttribute(Strings.get (""), cmdLine.isEnabled() + "");
			request.setAttribute(Strings.get (""), cmdLine.getVendorName());
			request.setAttribute(Strings.get (""), "" + cmdLine.getScannerPath());
			request.setAttribute(Strings.get (""), "" + cmdLine.getResultRegex());
			// The arguments are joined with CRLF so each one sits on its own line.
			String argList = FileUtils2.join(cmdLine.getArguments(), "\r\n");
			request.setAttribute(Strings.get (""), argList);

			// Only overwrite while still false, so a disabled engine checked later never turns off
			// an enabled one seen earlier.
			if(isEnabled == false)
				isEnabled = cmdLine.isEnabled();
		}
		
		/* ---------------------------------
		 * Setup The ICAP Options
		 * --------------------------------- */
		if(icap != null) {
			request.setAttribute(Strings.get (""), icap.isEnabled() + "");
			request.setAttribute(Strings.get (""), icap.getServiceName());
			request.setAttribute(Strings.get (""), icap.getServerHost());
			request.setAttribute(Strings.get (""), icap.getServerPort() + "");

			if(isEnabled == false)
				isEnabled = icap.isEnabled();
		}
				
		/* ---------------------------------
		 * Setup The Gloabal Option
		 * --------------------------------- */
		request.setAttribute("", AntiVirusManager.getInstance().getMaxScanSize());
		request.setAttribute(Strings.get (""), AntiVirusManager.getInstance().isDeleteInfected() + "");
		request.setAttribute(Strings.get (""), isEnabled + "");
		
		forward (Strings.get (""));		
	}
	
	// Scans a test file with every enabled engine and writes the result to the response
	private void writeReport() {
									
		// Unlike showCertificateStatus, this makes no null checks, so all three providers must be
		// registered before a test is requested.
		ScanService clamAv = AntiVirusManager.getInstance().findProvider(1);
		ScanService cmdLine = (CommandLineProvider) AntiVirusManager.getInstance().findProvider(3);
		ScanService icap = (IcapScanService) AntiVirusManager.getInstance().findProvider(2);
		
		StringBuffer sb = new StringBuffer();

		// Create a temporary test file        	
		File crescendo = AppContext.getInstance().resolve(Strings.get (""), true, Strings.get (""));
		// The test file holds the token from SocketClient.buildToken(), and each enabled engine
		// scans this same file.
		FileUtils2.writeText(crescendo, SocketClient.buildToken());
		
		String prefix = Strings.get ("");
		String suffix = Strings.get ("");
		
		if(clamAv.isEnabled()) {
			ScanResult scanResult = clamAv.scan(crescendo);
			
			// An infected verdict appends one fixed text. Any other verdict appends the engine's
			// error text between two fixed pieces, so each enabled engine adds one entry.
			if(scanResult.isInfected())
				sb.append(Strings.get (""));
			else 
				sb.append(Strings.get ("") + scanResult.getError() + Strings.get (""));
		}
		
		if(cmdLine.isEnabled()) {
			ScanResult scanResult = cmdLine.scan(crescendo);
			
			if(scanResult.isInfected())
				sb.append(Strings.get (""));
			else 
				sb.append(Strings.get ("") + scanResult.getError() + Strings.get (""));
		}
		
		if(icap.isEnabled()) {
			ScanResult scanResult = icap.scan(crescendo);
			
			if(scanResult.isInfected())
				sb.append(Strings.get (""));
			else 
				sb.append(Strings.get ("") + scanResult.getError() + Strings.get (""));
		}
		
		String report;

		if(sb.length() == 0)
			report = Strings.get ("");
		else 
			report = prefix + sb.toString() + suffix;
		
		try {
			// The report goes straight to the response body with no forward. getBytes uses the
			// platform default charset, and closing the stream ends the response.
			ServletOutputStream os = response.getOutputStream();
			
			os.write(report.getBytes());
			os.close();
		} catch (IOException e) {
			// A write failure is only logged, and the client gets no error page.
			PerfLog.log3(PerfLog.ERROR, this, Strings.get ("") + e.getMessage());
		}
	}

	/**
	 * Validates and saves the scanner settings, then shows the settings page.
	 */
	private void saveCertificateSettings() {
		
		// A checkbox counts as enabled just when its parameter is present, whatever its value.
		boolean isClamEnabled = request.getParameter(Strings.get ("")) != null;

		boolean isCmdEnabled = request.getParameter(Strings.get ("")) != null;
		
		boolean isIcapEnabled = request.getParameter(Strings.get ("")) != null;
		
		String clamHostName = request.getParameter(Strings.get (""));
		String clamPort = request.getParameter(Strings.get (""));

		String vendorName = request.getParameter(Strings.get (""));
		String scannerPath = request.getParameter(Strings.get (""));
		String resultRegEx = request.getParameter(Strings.get (""));
		String arguments = request.getParameter(Strings.get (""));

		String icapServiceName = request.getParameter(Strings.get (""));
		String icapServerHost = request.getParameter(Strings.get (""));
		String icapServerPort = request.getParameter(Strings.get (""));
		
		String maxScanSize = request.getParameter("");
		boolean deleteInfected = request.getParameter(Strings.get (""))!= null;
		
		StringBuffer sb = new StringBuffer();
				
		// The ClamAV port must parse above zero. Because parseInt falls back to 0, a missing port
		// fails, and so do "abc" and "0".
		if(isClamEnabled == true && (clamHostName == null || clamHostName.isEmpty() || FileUtils2.parseInt(clamPort, 0) <= 0)) {
			sb.append(Strings.get (""));
		}
		
		// When this engine is enabled, every command-line field must be non-empty, and one
		// combined message covers any missing field.
		if(isCmdEnabled == true && (vendorName == null || vendorName.isEmpty() || scannerPath == null || scannerPath.isEmpty() || resultRegEx == null || resultRegEx.isEmpty() || arguments == null || arguments.isEmpty())) {
			sb.append(Strings.get (""));
		}
		
		if(isCmdEnabled == true && arguments != null && arguments.indexOf("") == -1) {
			sb.append(Strings.get (""));
		}

		if(isIcapEnabled == true && (icapServiceName == null || icapServiceName.isEmpty() 
									|| icapServerHost == null || icapServerHost.isEmpty() 
									|| icapServerPort == null || icapServerPort.isEmpty())) {
			sb.append(Strings.get (""));				
		}
		
		// A maximum scan size that parseLong reports as -1 is rejected whichever engines are
		// enabled.
		if(FileUtils2.parseLong(maxScanSize) == -1) {
			sb.append(Strings.get (""));
		}
				
		// Nothing is written unless every check passed, so a single error leaves all stored
		// settings as they were.
		if(sb.length() == 0) {
			
			// Look up the Anti-Virus scanning engines
			ClamAvProvider clamAv = (ClamAvProvider) AntiVirusManager.getInstance().findProvider(1);
			CommandLineProvider cmdLine = (CommandLineProvider) AntiVirusManager.getInstance().findProvider(3);
			IcapScanService icap = (IcapScanService) AntiVirusManager.getInstance().findProvider(2);
			
			/* ---------------------------------
			 * Save The Enabled Flags
			 * --------------------------------- */
			if(clamAv.isEnabled() != isClamEnabled) clamAv.setEnabled(isClamEnabled);
			if(cmdLine.isEnabled() != isCmdEnabled) cmdLine.setEnabled(isCmdEnabled);
			if(icap.isEnabled() != isIcapEnabled) icap.setEnabled(isIcapEnabled);
			
			/* ---------------------------------
			 * Save The Clam AV Scan Options
			 * --------------------------------- */
			clamAv.setHostName(clamHostName);
			// A disabled ClamAV engine skips the port check, so a blank or non-numeric port is
			// stored as 3310 here. The ICAP port below falls back to 0 instead.
			clamAv.setPort(FileUtils2.parseInt(clamPort, 3310));		
			
			/* ---------------------------------
			 * Save The Command Line Options
			 * --------------------------------- */
			cmdLine.setVendorName(vendorName);
			cmdLine.setScannerPath(scannerPath);
			cmdLine.setResultRegex(resultRegEx);
			cmdLine.setArgumentsFromString(arguments);

			/* ---------------------------------
			 * Save The ICAP Options
			 * --------------------------------- */			
			icap.setServerHost(icapServerHost);
			icap.setServiceName(icapServiceName);
			icap.setServerPort(FileUtils2.parseInt(icapServerPort, 0));
			
			/* ---------------------------------
			 * Save The Gloabal Option
			 * --------------------------------- */
			AntiVirusManager.getInstance().setDeleteInfected(deleteInfected);
			AntiVirusManager.getInstance().setMaxScanSize(maxScanSize);
			// saveConfig runs after every setter, so the persisted configuration holds the whole
			// form at once.
			AntiVirusManager.getInstance().saveConfig();
			
	      	request.setAttribute(Strings.get (""), Strings.get ("")); // For the caller
		}
		
				
		if(sb.length() > 0) request.setAttribute ("", sb.toString());
		
		// This always ends on the settings page, which reloads values from the providers. After a
		// failed check the page shows the stored settings next to the error text, not what was
		// submitted.
		this.showCertificateStatus();
	}
	
	/*---------------------------------------------------------------------
	 | Public APIs
	 ----------------------------------------------------------------------*/
	/** 
	 * @see com.velronia.sradef.auth.BaseServlet#process()
	 */
	@Override
	public boolean process() {
				
		// The base class runs first. The result and the three-row table are then set whatever
		// branch follows, including the license redirect.
		super.process();
		
		setResult (Strings.get (""));
		String [][] steps = { 
			    {"",   	Strings.get ("")},
			    {Strings.get (""),		Strings.get ("")},
			    {Strings.get (""),  	Strings.get ("")},
			};
		setTable (steps);

		// Below license level 3 the page is forwarded away, and none of show, save or test runs.
		if(LicenseLimits.getInstance().getLicenseLevel() < 3) {
			forward (Strings.get (""));
			return true;
		}
		
		// Branch either one way or the other
		String cmd = request.getParameter(Strings.get (""));
		// A missing or unmatched command falls through to showing the settings.
		if (cmd != null && cmd.equals (Strings.get (""))) {		
			saveCertificateSettings();
		}
		else if (cmd != null && cmd.equals (Strings.get (""))) {		
			writeReport();
		}
		else {
			showCertificateStatus();
		}	
		
		return true;
	}

}
