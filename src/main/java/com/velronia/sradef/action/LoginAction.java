/*
 * Handles a login request by reading the user id and password parameters and sending blank input
 * straight back through a forward. On the default site it first tries the UserManager, and if no
 * key results it falls back to a LoginSession bound to the site root. On success the key and user
 * name go to the dispatcher and the HTTP session and the attempt is tracked. The user is then
 * redirected to a stored or requested target, or else to a configured default page.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.build.RequestTracker;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.records.LoginSession;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.io.IOException;

public class LoginAction extends BaseServlet {

	@Override
	public boolean process() {
		String username = request.getParameter ("uid");
		String password = request.getParameter ("");
		
		String cp = AppConfig.getInstance ().getContextPath ();
		// A null or whitespace-only user id stops here, but for the password only null is checked.
		if (username == null || password == null || username.trim().length() == 0) {
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
			forward (StringDecoder.decode (""));
			return true;
		}
		
		UserManager.getInstance ().initialize ("", StringDecoder.decode (""), false);
		
		
		/*
		 * Try the user manager first; if it finds no key, fall back to a login session
		 */
		int key = -1;
		
		// On any other site the key stays -1, so login always goes through LoginSession; on the
		// default site a -1 from checkLogin falls through the same way.
		if (SiteManager.getInstance ().isDefaultSite (request))
			key = UserManager.getInstance ().checkLogin (username, password, request);
		if (key == -1) {
			LoginSession ls = new LoginSession (connection);
			// A failed attempt is logged with the client address and user name, tracked as
			// unsuccessful, and forwarded; returning true ends processing.
			if ( ! ls.login (username, password, SiteManager.getInstance ().getSiteRoot (request))) {
				PerfLog.log (PerfLog.ERROR, this, StringDecoder.decode ("") + RequestUtils.getClientAddress (request) + StringDecoder.decode ("") + username);
				request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
				RequestTracker.getInstance ().handleRequest (request, username, username, false);
				forward (StringDecoder.decode (""));
				return true;
			}
			// The session is initialized before it is stored in the HTTP session and before its
			// key is read.
			ls.initialize ();
			request.getSession ().setAttribute ("", ls);
			key = ls.getKey ();
		}
		
		dispatcher.setKey (key);
		dispatcher.setUserName (username);
		RequestTracker.getInstance ().handleRequest (request, username, username, true);
		
		// The key is stored as text, so 42 becomes "42".
		request.getSession ().setAttribute (StringDecoder.decode (""), key + "");
		request.getSession ().setAttribute ("", username);
		String p = (String) request.getSession ().getAttribute (StringDecoder.decode (""));
		
		// A target already held in the session wins; a target from a request parameter is kept
		// only when LoginHandler2.isLocalUrl accepts it.
		if (p == null && (p = request.getParameter ("")) != null && !LoginHandler2.isLocalUrl (p))
			p = null;
		
		
		// The fallback target is the context path, a fixed fragment and a value from the
		// SettingsStore.
		if (p == null)
			p = cp + StringDecoder.decode ("") + SettingsStore.getInstance ().getValue (StringDecoder.decode (""), "");
		// A failed redirect is only logged, and the method still reports the request as handled.
		try { response.sendRedirect (p); } catch (IOException ioe) { PerfLog.log (PerfLog.WARN, this, ioe.getMessage ());  }
		return true;
	}

}
