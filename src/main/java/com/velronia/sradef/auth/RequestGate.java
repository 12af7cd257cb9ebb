package com.velronia.sradef.auth;

import javax.servlet.http.HttpServletRequest;

/**
 * A gate that decides whether an incoming request may pass.
 */
public interface RequestGate {
	/**
	 * Returns true if this gate allows the request
	 * @param req the incoming request
	 * @return true if the request is accepted
	 */
	public boolean accepts(HttpServletRequest req) ;
	
}
