/*
 * Decides request authorization; isAuthorized returns false for every request.
 */
package com.velronia.wefmanager.branding;

import javax.servlet.http.HttpServletRequest;

public class RequestGuard
{
	public static boolean isAuthorized( HttpServletRequest req)
	{
		return false;
	}

}
