/*
 * Serves the login page from a cached copy of a downloaded HTML template, refreshing it when it is
 * missing or more than a day old. Placeholders in the template are filled with the base URL and a
 * branding header. A further placeholder gets a fixed value for unregistered users, or else a
 * serialized ServerConfig holding a fresh session token. The result is written straight to the
 * response. A job parameter with the expected value forwards elsewhere instead.
 */
package com.velronia.wefmanager.web2;

import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.errors.CodedException;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.cache.SessionTokenManager;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.gui.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class LoginPageHandler extends ActionBase {
	private static final String DEFAULT_VALUE = "";

	@Override
	public boolean process() {
		
		String job = request.getParameter(StringDecoder.decode(""));
		if (job != null && job.equals(StringDecoder.decode(""))) {
			forward(StringDecoder.decode(""));
		} else {
			// Write the login page
			renderPage();
		}
				
		return true;
	}

	// Downloads the page again and stores it in the cache file
	private void refreshCache(File cache) {
		try {
			// A null or empty download leaves any existing cache file untouched, so a failed fetch
			// does not blank the page.
			String webPageHtmlTxt = FileUtils2.downloadText(StringDecoder.decode(""), 4000);
			if (webPageHtmlTxt == null || webPageHtmlTxt.isEmpty())
				return;
			FileUtils2.writeFile(cache, webPageHtmlTxt);
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
	}

	private File getCacheFile() {
		// The cache file sits in the configured cache directory under one fixed name, so all users
		// share the same template.
		return new File(AppConfig.getInstance().getCacheDirectory(), "");
	}

	private void renderPage() {
		File cache = getCacheFile();
		// Refresh when missing or older than 24 hours
		if (!cache.exists() || cache.lastModified() < System.currentTimeMillis() - (24 * 3600 * 1000)) {
			refreshCache(cache);
		}
		// Checked again because a failed refresh leaves no file when none existed; a stale but
		// present file is still served.
		if (!cache.exists()) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(cache).append(StringDecoder.decode("")).toString());
			sendNotFound();
			return;
		}
	
		String branding = BrandingSettings.getInstance().getHeader();
		if (branding == null || branding.isEmpty())
			branding = StringDecoder.decode("");
		
		// Do variable substitution
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put(StringDecoder.decode(""), getBaseUrl());
		values.put(StringDecoder.decode(""), branding);
		
		String user = dispatcher.getUserName();
		// Whether the user counts as registered depends on ItemRegistry holding a session for the
		// dispatcher's user name.
		if (ItemRegistry.getInstance().findSession(user) == null) {
			// The user is not registered yet
			values.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			ServerConfig logonSettings = new ServerConfig();
			try {
				// A new token is created on every page render, tied to the user and the caller's
				// IP.
				String token = SessionTokenManager.getInstance().createToken(dispatcher.getUserName(), RequestUtils.getRemoteIp(request));
				logonSettings.setBaseUrl(new URL(getBaseUrl()));
				logonSettings.setToken(token);
				logonSettings.setTimestamp(String.valueOf(System.currentTimeMillis()));
				values.put(StringDecoder.decode(""), logonSettings.serialize());
			} catch (MalformedURLException e) {
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(getBaseUrl()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				// A bad base URL still lets the page render, with a fallback value in place of the
				// settings.
				values.put(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}
		
		String rawFile, finalOut;
		try {
			// A read or substitution failure ends in sendNotFound, the same as a missing cache.
			rawFile = FileUtils2.readFile(cache);
			finalOut = FileUtils2.replaceVariables(rawFile, values, StringDecoder.decode(""));
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(cache).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			sendNotFound();
			return;
		}

		response.setHeader("", StringDecoder.decode(""));
		response.setContentType(StringDecoder.decode(""));
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		response.setHeader(StringDecoder.decode(""), "");
		try {
			// getBytes without a charset uses the platform default encoding; a write failure is
			// only logged.
			ServletOutputStream out = response.getOutputStream(); out.write(finalOut.getBytes()); out.flush();
		} catch(IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
}
