/*
 * Decides whether to show a usage tip for a request and returns its text, or null when it should
 * not be shown. A matching cookie on the request suppresses the tip. Without it, the code may set
 * that cookie for 12 hours, then reads the tip from a file in the data directory, creating that
 * file with default text on first use.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This class displays usage tip once every 12 hours
 * 
 */
public class UsageTipHandler {

	private static final String DISPLAYER_NAME = "UsageTipDisplayer";
	private static final String COOKIE_NAME = "SynaManUsageTip";

	@SuppressWarnings("deprecation")
	public String checkUsageTip(HttpServletRequest req, HttpServletResponse res) {
		
		// Try to find if the cookie is present
		Cookie cookies[] = req.getCookies();
		// getCookies returns null when the request carries no cookies, so that case goes straight
		// on to showing the tip.
		if (cookies != null && cookies.length > 0) {
			for (int i=0; i < cookies.length; i++) {
				Cookie cur = cookies[i];
				
				// The cookie name is compared case-insensitively, and any match returns null.
				if (cur.getName().equalsIgnoreCase(COOKIE_NAME)) {
					PerfLog.log3(PerfLog.DEBUG, DISPLAYER_NAME, StringDecoder.decode(""));
					return null;
				}
			}
		}
		
		// Cookie was not found
		if (System.getProperty("use.cookie.for.usage.tip", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			Cookie cookie = new Cookie(COOKIE_NAME, StringDecoder.decode(""));
			// Max age is given in seconds
			cookie.setMaxAge(12 * 60 * 60);
			cookie.setHttpOnly(true);
			res.addCookie(cookie);
			PerfLog.log3(PerfLog.DEBUG, DISPLAYER_NAME, StringDecoder.decode(""));
		}
		
		
		// Obtain the tip of the day
		File tip = new File(AppConfig.getInstance().getDataDirectory(), StringDecoder.decode(""));
		String text = "";
		// A missing tip file is created with the default text, which is then returned.
		if (tip.exists() == false) {
			text = StringDecoder.decode("");
			FileUtils2.writeText(tip, text, "UTF-8");
		} else {
			try {
				text = FileUtils2.readText(tip, "UTF-8");
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		
		if (text.length() > 0) {
			PerfLog.log3(PerfLog.DEBUG, DISPLAYER_NAME, StringDecoder.decode(""));
			return text;
		}
		
		return null;
	}
}
