/*
 * Keeps a license expiry timestamp fetched from a remote server, refreshed by background threads
 * that also watch a per-build grace-period file. The constructor, reached through getInstance, and
 * onTrigger each start a thread that runs fetchExpiry and then checkExpiry. fetchExpiry goes to
 * the server through fetchExpiryTime, fetchWithRetry and requestRemote only when forced or when
 * the last fetch is over a day old, and parseResponse stores the build number that checkExpiry
 * reads. checkLicense and applyLicenseToRequest ask LicenseChecker first and skip remote work when
 * a local license file exists.
 */
package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;
import com.velronia.errors.CodedException;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.build.Notifier;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ProductInfo2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import text.StringDecoder;

public class LicenseManager implements Notifier {
	private static LicenseManager instance 		= null;
	/**
	 * Last result of fetchExpiryTime: a server timestamp, -1 for an unusable reply or -2 for no
	 * reply; 0 until the first fetch.
	 */
	private long      expiryTime		= 0;
	/**
	 * Zero means never fetched, so the next fetchExpiry goes to the server; resetFetchTime
	 * restores this.
	 */
	private long lastFetchTime	= 0;	
	public long getFetchTime() { return lastFetchTime; }
	
	/**
	 * Starts at 0, so the first eligible checkExpiry call passes the 11-hour throttle.
	 */
	private long lastCheckTime;
	/**
	 * Written by parseResponse and -1 when the reply carries no accepted build; checkExpiry acts
	 * only on 400 up to the latest version.
	 */
	private int  build;

	public static LicenseManager getInstance() {
		if (instance==null) instance = new LicenseManager();
		return instance; 
	}

    /**
     * Writes three header lines, the middle one holding the local host name, then a blank line;
     * checkExpiry passes "\r\n" as the separator.
     */
    private void appendHeader(StringBuffer response, String newLine)
    {
          response.append(StringDecoder.decode("")).append(newLine);
          
          String hostName = NetworkUtils.getHostName2();
          response.append(StringDecoder.decode("")).append(hostName).append(StringDecoder.decode("")).append(newLine);
          response.append(StringDecoder.decode(""));
          response.append(newLine).append(newLine);
    }
	private void checkExpiry() {
		if ( build<400 || build>=UpdateTask.getInstance().getLatestVersion()) return;
		// 60*60*11*1000 = 39,600,000 ms, so at most one pass every 11 hours per process.
		if ( System.currentTimeMillis() - lastCheckTime < 60*60*11*1000 ) return;
		if ( (new File(StringDecoder.decode(""))).exists() ) return;
		
		lastCheckTime = System.currentTimeMillis();
		File file = new File(AppConfig.getInstance().getHomePath()+StringDecoder.decode("")+build+StringDecoder.decode(""));
		long fileTime = 0;
		if ( file.exists() ) {
			// Deadline is the file's last-modified time plus ten days (864,000,000 ms, which fits
			// in an int), so it stays fixed at creation plus ten days.
			fileTime = file.lastModified() + 10*24*60*60*1000;
		} else {
			// First pass for this build: write a deadline ten days from now and create the marker
			// file.
			fileTime = System.currentTimeMillis() + 10*24*60*60*1000;
			FileUtils2.writeFile(file, ""+fileTime);
		}
		if ( fileTime < System.currentTimeMillis() ) {			// we have gone over max. No more access!!

			// Runs on its own thread, so the caller returns at once; after ten minutes it logs and
			// ends the JVM with status 10.
			Runnable runme = new Runnable() {
				public void run() {
					FileUtils2.sleep(10*60*1000);		// wait ten minutes
					PerfLog.log3(PerfLog.ERROR,this,FileUtils2.decodeValue(StringDecoder.decode("")));	// log it before we die
					System.exit(10);  // kill all threads and leave
				}
			};
			Thread t2 = new Thread(runme);
			t2.start();			
		} else {
			String file1 = FileUtils2.decodeValue(StringDecoder.decode(""));
			
			StringBuffer response = new StringBuffer();
			appendHeader(response, "\r\n");
			String xmlBody = null;
			try {
				// A CodedException from the resource read falls back to an inline body.
				xmlBody = FileUtils2.readResource(FileUtils2.decodeValue(StringDecoder.decode("")));
			} catch ( CodedException e ) {
				xmlBody = StringDecoder.decode("");
			}
			Hashtable h = new Hashtable();
			h.put(StringDecoder.decode(""), FileUtils2.formatDate(expiryTime));
			h.put(StringDecoder.decode(""), ""+build);
			h.put(StringDecoder.decode(""), ""+UpdateTask.getInstance().getLatestVersion());
			h.put(StringDecoder.decode(""), ""+FileUtils2.formatDate(fileTime));
			response.append( FileUtils2.fillTemplate(xmlBody,h,StringDecoder.decode("")) );
			// Sent on each throttled pass while the deadline has not passed, with expiry, build,
			// latest version and deadline filled into the template.
			new MailSender().sendMail("", file1, response.toString());
		}
	}
	
	@Override
	public String getLabel() { return StringDecoder.decode(""); }

	public void resetFetchTime() { lastFetchTime = 0; }
	
	@Override
	public void onTrigger() {
		startBackgroundLoad();
	}
	
	/**
	 * Returns false for any fetched value up to 1000, which includes the 1000 given for exempt
	 * license levels.
	 */
	public boolean checkLicense(boolean checkClock) throws CodedException {
		LicenseChecker checker = new LicenseChecker();
		if ( checker.hasLicenseFile() ) return false;
		long timestamp = fetchExpiry(false);
		if (timestamp<=1000) return false;
		
		if ( timestamp==-2 ) throw new CodedException(StringDecoder.decode(""));
		if ( timestamp==-1 ) throw new CodedException(StringDecoder.decode(""));
		
		// With checkClock, true only when the timestamp lies within 15 days either side of now:
		// now N and timestamp N+20 days gives false; without it, true only once the timestamp has
		// passed.
		if ( checkClock ) {
			long PY = 15*24*60*60*1000L;  // 15 days in msec
			long before = System.currentTimeMillis() - PY;	
			long after  = System.currentTimeMillis() + PY;	
			if ( timestamp > before && timestamp < after ) {
				return true;} else { return false;
			}
		} else {
			if ( timestamp < System.currentTimeMillis() ) return true; else return false;
		}
	}
	
	private LicenseManager() {
		startBackgroundLoad();	
	}
	
	/**
	 * Levels below 2 and level 100 get 1000 with no network call and no cache update; otherwise a
	 * cached -1 or -2 is returned until the day is up unless force is set.
	 */
	public long fetchExpiry(boolean force) {
		int level = LicenseLimits.getInstance().getLicenseLevel();
		if ( level<2 || level==100 ) return 1000;
		
		if ( force || lastFetchTime<System.currentTimeMillis() - 24*60*60*1000 ) {
			// Always passes 0, so requestRemote adds no cancel parameter here.
			expiryTime = fetchExpiryTime(0);
			lastFetchTime = System.currentTimeMillis();
		}
		return expiryTime;
	}
	
	private void parseResponse(XmlDocument xmlDoc ) {
		String version = xmlDoc.queryText(StringDecoder.decode(""));
		String buildValue = xmlDoc.queryText(StringDecoder.decode(""));
		// Reset first so a reply without an accepted build leaves -1; the accepted range is 401 up
		// to the latest version minus one.
		build = -1;
		if ( buildValue.equals(StringDecoder.decode("")) && FileUtils2.isNumeric(version) ) {
			try {
				int tempBuild = Integer.parseInt(version);			
				if ( tempBuild<=400 || tempBuild>=UpdateTask.getInstance().getLatestVersion() ) return;
				build = tempBuild;
			} catch ( NumberFormatException e ) {
				// not a number; build stays -1
			}
		}
	}
	
	/**
	 * Returns null without a request when either setting is missing or blank, the email splits
	 * into fewer than 3 tokens, or getToken(3) parses above zero.
	 */
	private String requestRemote(int cancelLicense) throws IOException  {
		String email1  = SettingsStore.getInstance().getProperty("");

		String key  = SettingsStore.getInstance().getProperty(FileUtils2.decodeValue(StringDecoder.decode("")));
		
		if ( email1==null || email1.trim().length()==0 || key==null || key.trim().length()==0 ) {
			return null;
		}
		
		String url = ProductInfo2.getInstance().getVersionString(false) + FileUtils2.decodeValue(StringDecoder.decode(""));

		ArgumentTokenizer token = new ArgumentTokenizer(email1,"");
		if ( token.countTokens() >= 3 ) {
			String domain = token.getToken(3);
			if ( Integer.parseInt(domain) <= 0 ) {
				Map h = new HashMap();
				h.put(StringDecoder.decode(""), key);
				h.put(StringDecoder.decode(""), email1);
				h.put(StringDecoder.decode(""), "");
				// The cancel parameter is added only for a positive cancelLicense.
				if ( cancelLicense>0 ) h.put(StringDecoder.decode(""), ""+cancelLicense);
				return FileUtils2.fetchUrl(url,h);
			} else {
				return null;
			}
		} else {
			return null;
		}		
	}
	private void startBackgroundLoad() {
		Runnable runMe = new Runnable() {
					// Fetch runs before checkExpiry so the check sees the build from a fresh
					// reply.
					public void run() { 
						fetchExpiry(false); 
						checkExpiry();
					}
		};
		Thread t1 = new Thread(runMe);
		t1.start();
	}
	
	/**
	 * On IOException logs, waits one second and tries once more; a null from requestRemote itself
	 * is not retried.
	 */
	private String fetchWithRetry(int cancelLicense) {
		String str = null;
		try {
			str = requestRemote(cancelLicense);
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage());
			try { Thread.sleep(1000); } catch (InterruptedException e1) {}
			try {
				str = requestRemote(cancelLicense);
			} catch (IOException e1) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage());
			}
		}
		return str;
	}
	
	private long fetchExpiryTime(int cancelLicense) {
		String str = fetchWithRetry(cancelLicense);
		
		if ( str==null ) return -2;  // -2 means no response from the server

		XmlDocument xmlDoc = new XmlDocument(str);
		// Runs before the expiry is validated, so build is updated even when -1 is returned.
		parseResponse(xmlDoc);
		
		String status = xmlDoc.queryText(StringDecoder.decode("")); 
		long expires  = -1;
		try {
			expires  = Long.parseLong(xmlDoc.queryText(StringDecoder.decode("")));
		} catch ( Exception e ) {
			return -1;
		}
		// Only the two accepted status values yield the expiry; any other status gives -1.
		if ( status.equalsIgnoreCase(StringDecoder.decode("")) ) return expires;	
		if ( status.equalsIgnoreCase(StringDecoder.decode("")) ) return expires;	
		else return -1;
	}

	
	/**
	 * Returns true at once with a local license, false with no reply, and otherwise true whatever
	 * the status, after filling request attributes.
	 */
	public boolean applyLicenseToRequest(HttpServletRequest req, int cancelLicense) {
		
		LicenseChecker checker = new LicenseChecker();
		if ( checker.hasLicenseFile() ) return true;  // has a local license
		
		// Fetch license information
		String str = fetchWithRetry(cancelLicense);
		if (str==null) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
			return false;
		}
		// Logs the raw reply when that parameter is present with an empty value.
		if ( req.getParameter(StringDecoder.decode("")) != null && req.getParameter(StringDecoder.decode("")).equals("") ) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+FileUtils2.SEPARATOR+str+FileUtils2.SEPARATOR+StringDecoder.decode(""));
		}
		XmlDocument xmlDoc = new XmlDocument(str);
		String status = xmlDoc.queryText(StringDecoder.decode(""));

		float price = 0;
		try {
			price  = Float.parseFloat(xmlDoc.queryText(StringDecoder.decode("")));
		} catch ( NumberFormatException e ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+FileUtils2.SEPARATOR+StringDecoder.decode("")+FileUtils2.SEPARATOR+str+FileUtils2.SEPARATOR+StringDecoder.decode(""));
			price = 0;
		}
		try {
			float discountPercent  = Float.parseFloat(xmlDoc.queryText(StringDecoder.decode("")));
			// A positive discount lowers the price by that percentage: 200 at 25 gives 200 - 50 =
			// 150; an unparsable discount leaves the price as is.
			if ( discountPercent > 0 ) price = price - price*discountPercent/100.0f;
		} catch ( NumberFormatException e ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+xmlDoc.queryText(StringDecoder.decode("")));
		}
		
		req.setAttribute(StringDecoder.decode(""), FileUtils2.formatAmount(price));
		
		req.setAttribute("", SettingsStore.getInstance().getProperty(""));

		req.setAttribute(StringDecoder.decode(""), xmlDoc.queryText(StringDecoder.decode("")));
		req.setAttribute("", SettingsStore.getInstance().getProperty(""));
		
		// Exactly one status attribute is set; the third status also clears the stored license.
		if ( status.equalsIgnoreCase(StringDecoder.decode("")) ) {
			req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else if ( status.equalsIgnoreCase(StringDecoder.decode("")) ) {
			req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else if ( status.equalsIgnoreCase(StringDecoder.decode("")) ) {
			req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			LicenseChecker licChecker = new LicenseChecker();
			licChecker.clearStoredLicense();
		} else { 
			req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));  
		}
		
		return true;
	}	

}
