/*
 * Lazily created singleton that invalidates the caller's HTTP session on logout, but only when a
 * RequestGate policy is set and accepts the request.
 */
package com.velronia.sradef.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *	This class manages the session based on a policy
 */
public class SessionManager {

	private static SessionManager instance = null;
	private RequestGate policy = null;
	
	private SessionManager(){}
	public static SessionManager getInstance() {
		if (instance == null){
			instance = new SessionManager();
		}
		return instance;
	}
	public void setPolicy(RequestGate policy){
		this.policy = policy;
	}
	public boolean logout(HttpServletRequest request){
		
		if (policy == null)	{
			return false;
		}
		
		// Passing false means logout never creates a session; with no session it returns false.
		HttpSession  session = request.getSession(false);
		if (!policy.accepts(request) || session == null){
			return false;
		}
	
		session.invalidate();

		return true;
	}
}
