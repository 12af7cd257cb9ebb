/*
 * Variant of PathServlet with a separate subpath marker, marking each request with a fixed
 * attribute before the base redirect, routing and forward run.
 */
package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class SecurePathServlet extends PathServlet
{
	@Override
	protected String getMarker() {	return StringDecoder.decode(""); }
	
	@Override
	protected void process(HttpServletRequest req, HttpServletResponse res)
	{
		req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		super.process(req, res);
	}	
}
