package com.velronia.util;

import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows Java to open a browser programatically
 *
 */
public class BrowserLauncher {
	private static final String EMPTY = "";
	
	/**
	 * Run the given command. The first entry is the process name.
	 * The rest of children are the arguments.
	 * Returns true only if the started process is still running.
	 */
	private boolean runCommand(String process, List<String> command) {		
		ProcessBuilder builder = new ProcessBuilder(command);
		try {
			Process p = builder.start();
			int status = p.exitValue();
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("").concat(status + EMPTY));
		} catch (IOException e) {
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + process + 
					StringDecoder.decode("") +e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return false;
		} catch (IllegalThreadStateException e) {
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(""));		
			return true;
		}
		return false;
	}
	
	/**
	 * Open the given URL using the default application
	 * 
	 * @param url URL to open
	 * @return True if the URL was opened, false if failed.
	 */
	public boolean openUrl(String url) {
		if (Desktop.isDesktopSupported() && 
				Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()
						+ StringDecoder.decode("") + url);
			} catch (URISyntaxException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()
						+ StringDecoder.decode("") + url);
			}
			return false;
		}
		
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(""));
		if (OperatingSystem.isWindows()) {
			String sys = System.getProperty(StringDecoder.decode(""));
			if (sys != null && sys.equals(EMPTY)) {				
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + url);
			}
			if (tryCommand(StringDecoder.decode(""), url))
				return true;

			if (tryCommand(StringDecoder.decode(""), url))
				return true;

			if (tryCommand(StringDecoder.decode(""), url))
				return true;
		}
		
		if (OperatingSystem.isMac() && tryCommand(StringDecoder.decode(""), url)) {
			return true;
		}
		
		if      (OperatingSystem.isUnix() && tryCommand(StringDecoder.decode(""), url)) {
			return true;
		}
		
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(""));
		return false;			
	}
		
	private boolean tryCommand(String name, String url) {
		List<String> list = new ArrayList<String>();
		list.add(name);
		list.add(url);		
		PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + name + StringDecoder.decode("") + url);		
		return runCommand(name, list);
	}
	
	/**
	 * On Unix systems, tries to launch the URL through an executable located
	 * via the environment.
	 * 
	 * @param url the URL to load
	 * @return True if the URL was opened successfully, false if it failed.
	 */
	public boolean openViaEnvironment(String url) {
		if (!OperatingSystem.isUnix())
			return false;
		if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
			return false;
		try {
			String value = System.getenv(StringDecoder.decode(""));
			if (value == null)
				return false;
			File browser = new File(value + StringDecoder.decode(""));					
			if (!browser.exists())
				return false;
			List<String> parms = new ArrayList<String>();
			parms.add(browser.getAbsolutePath());
			parms.add(StringDecoder.decode(""));
			parms.add(url);
			
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode("") + url);
			return runCommand(StringDecoder.decode(""), parms);
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + t.getMessage());
		}		
		return false;
	}
}
