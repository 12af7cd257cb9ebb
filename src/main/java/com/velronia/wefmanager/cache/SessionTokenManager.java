package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.AuthFilter;
import com.velronia.sradef.config.UserManager;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import text.StringDecoder;

/**
 * Authenticates requests either through the user already set on the filter,
 * through a token held on the server, or through a user name and password.
 */
public class SessionTokenManager { 
	private Hashtable<String,Token> tokens = new Hashtable<String,Token>();

	private static class Token
	{
		private static final SecureRandom RANDOM = new SecureRandom();
		long   created;
		long   lastAccess	= System.currentTimeMillis();
		String token;
		String owner;
		String value;		// the user name held here
		
		boolean isExpired() {
			if (lastAccess + 30*60*1000 < System.currentTimeMillis()) return true;
			return false;
		}
		
		Token() {
			created = lastAccess;
			token = new BigInteger(130, RANDOM).toString(32);
		}
	}
	
	public String createToken(String value, String ownerSessionID) {
		Token token = new Token();
		token.value = value;
		token.owner = ownerSessionID;
		tokens.put(token.token,token);
		return token.token;
	}

	private SessionTokenManager() { 
		Token t = new Token();
		t.token = "";
		t.owner = "";
		t.value = "";
		tokens.put(t.token,t);
	}
	
	private String lookupToken(String tokenID, String requestSessionID) {
		if ( tokenID==null ) return null;
		
		Token token = tokens.get(tokenID);
		if ( token==null ) return null;
		if ( token.isExpired() ) {
			tokens.remove(tokenID);
			return null;
		}
		if ( ! token.owner.equals(requestSessionID) ) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+requestSessionID);
			return null;
		}
		token.lastAccess = System.currentTimeMillis();
		return token.value;
	}
	
	private static SessionTokenManager instance = null;
	public static SessionTokenManager getInstance() {
		if (instance==null) { instance = new SessionTokenManager(); }
		return instance;
	}
	
	/**
	 * Marks the session as logged in when the filter already carries an
	 * authenticated user, a known server token is given, or the login succeeds.
	 * 
	 * @return true if the request is authenticated
	 */
	public boolean authenticate(HttpServletRequest req, AuthFilter filter) {
        String requestLoggedInUser = filter.getLoginPage();

		if ( requestLoggedInUser!=null && filter.getAccessLevel()>=1 ) {

			req.getSession().setAttribute(StringDecoder.decode(""), requestLoggedInUser);   // remember that this user is logged in.
			return true;
		}
	
		String sessionToken  = req.getParameter(StringDecoder.decode(""));
		String serverToken   = req.getParameter(StringDecoder.decode(""));
	
		String requestSessionID = RequestUtils.getSessionId(req);
	
		String user = null;
		int accessLevel;

		if (sessionToken!= null) sessionToken = sessionToken.trim();
		
		String tokenValue = lookupToken(sessionToken, requestSessionID);
		
		if ( tokenValue == null ) {  // either NULL or not found in cache
			if ( sessionToken != null && serverToken != null ) {
				user = sessionToken;
				accessLevel = UserManager.getInstance().checkLogin(sessionToken, serverToken, req);
			} else {
				return false;
			}
		} else {
			user = tokenValue;
			accessLevel = UserManager.getInstance().getUserLevel(user);
			// Set user/access in the FILTER
			filter.setLoginPage(user);
			filter.setAccessLevel(accessLevel);
		}
		
		if ( accessLevel >= 1) {
			req.getSession().setAttribute(StringDecoder.decode(""), user);   // remember that this user is logged in.
			return true;
		} else {
			return false;
		}
	}
}
