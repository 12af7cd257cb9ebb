/*
 * Serves static files through Tomcat's DefaultServlet, but may redirect a request first. One
 * system property enables a redirect for a single servlet path. A second property enables an
 * access check through AccessGate. Result 1 sends a redirect. Result 2 stores a session attribute
 * and then redirects. Any other result, or neither property matching, lets the file be served
 * normally.
 */
package com.velronia.wefmanager.web;

import com.velronia.wefmanager.cache.AccessGate;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Serves static files. Depending on system properties and on the access check,
 * a request is redirected instead of being served.
 */
public class LicenseRedirectServlet extends DefaultServlet {
	
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding)
			throws IOException, ServletException {

		String str = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if ( str.equalsIgnoreCase( StringDecoder.decode("")) ) {
			// The path is lowercased, so it matches regardless of the case of the request.
			str = request.getServletPath().toLowerCase();
			if ( str.equals(StringDecoder.decode(""))) {
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				return;
			}
		}
		
		str = System.getProperty("", StringDecoder.decode(""));
		if ( str.equalsIgnoreCase( StringDecoder.decode("")))  {
			str = request.getServletPath();
			
			if ( str.startsWith("")) {
				str = str.substring(1);
			}
			
			int code = AccessGate.getInstance().check(str, request);
			if ( code == 1 ) {
				response.sendRedirect( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("") + str );
				return;
			} else if ( code == 2 ) {
				// getSession() creates a session when none exists, so the attribute is set even on
				// a first request.
				request.getSession().setAttribute("", StringDecoder.decode(""));
				response.sendRedirect( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("") + str );
				return;
			}
		}
		
		super.serveResource(request, response, content, inputEncoding);
	}
}
