/*
 * Resolves a request's user from the AuthFilter stored in its HTTP session. It returns an empty
 * string when none is stored or its access level is below 1, and otherwise returns that filter's
 * getLoginPage value.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.ajaxfe.log.ClientIdentifier;
import com.velronia.sradef.auth.AuthFilter;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionUserProvider implements ClientIdentifier
{
	@Override
	public String resolveUser(HttpServletRequest hsreq)
	{
		AuthFilter login = (AuthFilter)hsreq.getSession().getAttribute(StringDecoder.decode(""));
		if (login == null)
		{
			return "";
		}
		
		if (login.getAccessLevel() < 1) 
		{ 
			return ""; 
		}
		
		return login.getLoginPage();
	}
}
