/*
 * Reads one request parameter and prints it to standard output, then prints it URL-encoded,
 * URL-decoded again, and with HTML entities unescaped, before forwarding to a page. The base
 * process runs first so its attributes are set.
 */
package com.velronia.wefmanager.web2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class EncodingAction extends ActionBase {
	@Override
	public boolean process() { 
		super.process();
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String value = request.getParameter(StringDecoder.decode(""));
		try {
			System.out.println(value);
			
			// Only UnsupportedEncodingException is caught here; the HTML unescape below runs
			// either way.
			String encoded = URLEncoder.encode(value, "");
			System.out.println(encoded);
			
			String decoded = URLDecoder.decode(encoded, "");
			System.out.println(decoded);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Works on the raw parameter, not on the URL-decoded text.
		String decoded2 = StringEscapeUtils.unescapeHtml(value);
		System.out.println(decoded2);
		
		String jspName = StringDecoder.decode("");
		forward(jspName);
		
		return true;
	}
}
