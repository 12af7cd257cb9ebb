/*
 * Lets callers plug in how a user name is derived from a servlet request.
 */
package com.velronia.ajaxfe.log;

import javax.servlet.http.HttpServletRequest;

public interface ClientIdentifier {

	public String resolveUser(HttpServletRequest request);
	
}
