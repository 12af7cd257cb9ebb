/*
 * Decides from an auth filter plus the servlet request and response whether to allow access.
 */
package com.velronia.sradef.api;

import com.velronia.sradef.auth.AuthFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AccessChecker {
	
	public boolean allow(AuthFilter filter, HttpServletRequest request, HttpServletResponse response);

}
