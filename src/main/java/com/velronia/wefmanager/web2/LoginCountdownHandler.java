/*
 * Ends a login session in one of two ways. If the session holds a resolver object, it logs the
 * user off and redirects to a home URL taken from a system property. Otherwise it runs a countdown
 * that redirects to itself with a smaller value until it reaches zero, then forwards to a page.
 */
package com.velronia.wefmanager.web2;

import java.io.IOException;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.cache3.RequestKeyResolver;

import unnamed.StringDecoder;

/**
 * Ends the login session, after an optional countdown.
 */
public class LoginCountdownHandler extends BaseServlet {
	
	@Override
	public boolean process() {

		try {
		    
			// If something is in session then the user is logged in. Log off and redirect.
			if (request.getSession().getAttribute("") !=  null) {
				// The resolver comes from the session, so it must be read before the invalidate
				// call below discards it.
				RequestKeyResolver keyBuilder = (RequestKeyResolver) request.getSession().getAttribute("");
				String key = keyBuilder.resolveKey(request);
				if (key == null || key.trim().isEmpty())
					key = keyBuilder.getBasePath();
				// The resolved key is the property's default, so homeUrl equals the key unless
				// that property is set.
				String homeUrl = System.getProperty(StringDecoder.decode(""), key);
				request.getSession().invalidate();
				if (homeUrl != null) { 
					redirect(homeUrl); 
				}
				return true;
			}
		} catch(Throwable e) {
			// Any failure while logging off, such as a failed cast, still ends the session and
			// returns before the countdown runs.
			request.getSession().invalidate();
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return true;
		}
		
		
		try {

			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				response.sendRedirect(StringDecoder.decode(""));
			} else {
				String countdown = request.getParameter(StringDecoder.decode(""));
				if (null == countdown)
					countdown = "";
				
				int countDownValue = FileUtils2.parseInt(countdown, 0);
				// Example: countdown "3" becomes 2 and redirects with 2 appended, while "1"
				// becomes 0 and forwards.
				countDownValue --;

				request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(countDownValue).toString());
				// The original parameter is parsed again, so for "1" this attribute is still set
				// although the decremented value is 0.
				if (FileUtils2.parseInt(countdown, 0) > 0) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				
				if (countDownValue > 0) {
					response.sendRedirect(new StringBuilder(StringDecoder.decode("")).append(countDownValue).toString());
				} else {
					forward(StringDecoder.decode(""));
				}
			}
		} catch(IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
		
		// The session is always ended here
		request.getSession().invalidate();
		
		return true;
	}
}
