package com.velronia.sradef.servlet;

import com.velronia.usage.UsageCache;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.access.ClientFilter;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.AuthFilter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Dispatches incoming requests to the AuthFilter stored in the session.
 */
public class RequestDispatcherServlet extends HttpServlet 
{
	private static int requestCount = 0;
	private static final String PLACEHOLDER = "";

	private String sessionLock = PLACEHOLDER;
	
	/**
	 * Redirects the caller when the request protocol and the configuration call for it.
	 * 
	 * @param request
	 * @param response
	 * @return True if the caller was successfully redirected, otherwise false
	 */
	protected boolean tryRedirectUrl(HttpServletRequest request, HttpServletResponse response)
	{
		URL url = null;
		try { url = new URL(request.getRequestURL().toString()); } 
		catch (MalformedURLException e) 
		{ 
			PerfLog.log3(PerfLog.ERROR, PLACEHOLDER, StringDecoder.decode("") + e.getMessage());
			return false;
		}
		PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, StringDecoder.decode("") + url.getProtocol());
		
		if (url.getProtocol().equalsIgnoreCase(StringDecoder.decode("")) 
				&& SettingsStore.getInstance().getInt(PLACEHOLDER, 0) > 0
				&& SettingsStore.getInstance().getString(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
		{
			// Build the url that the caller should be redirected to
			String redirectUrl = buildRedirectUrl(request, response, url);
			if (redirectUrl != null)
			{
				try 
				{
					response.sendRedirect(redirectUrl);
					return true;
				} 
				catch (IOException e) { PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()); }
			}
		}
		
		return false;
	}

	/**
	 * Builds a redirect url.
	 * 
	 * @param request
	 * @param response
	 * @param url
	 * @return The redirect url that can then be used to redirect the caller
	 */
	private String buildRedirectUrl(HttpServletRequest request, HttpServletResponse response, URL url)
	{
		String port = "";
		if (SettingsStore.getInstance().getInt(PLACEHOLDER, 0) != 443)
			port = StringDecoder.decode("") + SettingsStore.getInstance().getString("");
		
		String queryString = request.getQueryString() == null ? "" : StringDecoder.decode("") + request.getQueryString();
		
		// The host name string that we will use as part of the redirected url
		String hostNameSubstitute = SettingsStore.getInstance().getString(StringDecoder.decode(""), url.getHost());
		
		String redirectUrl = StringDecoder.decode("") + hostNameSubstitute + port + url.getPath() + queryString;
		PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, StringDecoder.decode("") + redirectUrl);
	
		return redirectUrl;
	}

	/**
	 * Redirects or rejects the request when required, otherwise passes it to the
	 * AuthFilter kept in the session, creating one if needed.
	 * 
	 * @param request
	 * @param response
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) 
	{		
		if (tryRedirectUrl(request, response)) return;
		
		if (checkBlockedPort(request, response)) return;
		
		AuthFilter authFilter;
		
		boolean newSession = false;
		
		synchronized (sessionLock) 
		{
			requestCount++;
			logSessionAttributes(request);
			logParameters(request);
			
			// Reuse the filter stored in the session or create a new one
			if((authFilter = (AuthFilter) request.getSession().getAttribute(StringDecoder.decode(""))) == null) 
			{
				authFilter = new AuthFilter(this);
				PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, StringDecoder.decode("") + authFilter.getClass().getName());
				newSession = true;
			}
			request.getSession().setAttribute(StringDecoder.decode(""), authFilter);
		}

		SiteManager.getInstance().logVisit(request);

        request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));

		// Process request
        authFilter.processRequest(request, response);
			
		if (newSession) PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, StringDecoder.decode(""));	
	}

	/**
	 * Check if the port being used is blocked.
	 * 
	 * @param request
	 * @param response
	 * @return True if the port is blocked, otherwise false
	 */
	private boolean checkBlockedPort(HttpServletRequest request, HttpServletResponse response)
	{
		int port = request.getServerPort();
		boolean portBlocked = false;
		
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
		{
			if (SettingsStore.getInstance().getInt(PLACEHOLDER, -100) == port)
				portBlocked = true;
		}
		
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
		{
			if (SettingsStore.getInstance().getInt(PLACEHOLDER, -100) == port)
				portBlocked = true;
		}
		
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
		{
			if (SettingsStore.getInstance().getInt(PLACEHOLDER, -100) == port)
				portBlocked = true;
		}
		
		if (portBlocked)
		{
			// Allowed clients may still use the blocked port
			String clientAddress = request.getRemoteAddr();
			if (clientAddress != null && ClientFilter.getInstance().isAllowed(clientAddress))
				return false;
			
			try 
			{
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + port + StringDecoder.decode("") + RequestUtils.getRemoteAddress(request));
				response.sendError(HttpServletResponse.SC_FORBIDDEN, StringDecoder.decode(""));
			} 
			catch (IOException e) { }
			return true;
		}
		
		return false;
	}
	
	private void logSessionAttributes(HttpServletRequest request)
	{
		// For debugging we want to log the session attributes
		if (!PerfLog.isDebugEnabled2(this)) return;
		
		// Log the session attributes
		Enumeration en = request.getSession().getAttributeNames();
		while(en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, StringDecoder.decode("") + key);
		}

	}

	/** Block the OPTION method */
    public void doOptions( HttpServletRequest request,  HttpServletResponse response) 
    	throws ServletException, IOException
    {
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
    }

    /** Block the PUT method */
    public void doPut( HttpServletRequest request,  HttpServletResponse response) 
		throws ServletException, IOException
	{
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}
	
    /** Handle the GET method. */
    public void doGet( HttpServletRequest request,  HttpServletResponse response)
    	throws ServletException, IOException
    {
    	handleRequest(request, response);
    }

	public void destroy() 
	{
	}

	public static int getRequestCount() 
	{
		return requestCount;
	}

	public void init() throws ServletException 
	{
	}

	/** Handle the POST method. */
    public void doPost( HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
    {
    	handleRequest(request, response);
    }
    
	private void logParameters(HttpServletRequest request)
	{
		String encoding = request.getCharacterEncoding();
		Enumeration keys = request.getParameterNames();
		while(keys.hasMoreElements())
		{
			String name = (String) keys.nextElement();
			String value = request.getParameter(name);
			
			if( PerfLog.isDebugEnabled2(PLACEHOLDER))
			{
				PerfLog.log3(PerfLog.DEBUG, PLACEHOLDER, name + StringDecoder.decode("")  + value + StringDecoder.decode("") + (encoding == null ? StringDecoder.decode("") : encoding));
			}
		}
	}

	/** Block the DELETE method */
    public void doDelete( HttpServletRequest request,  HttpServletResponse response) 
    	throws ServletException, IOException
    {
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
    }
}
