/*
 * Serves GET and POST through one process path. A request for a listed host that is not secure is
 * answered with a 302 redirect and goes no further. Any other request is passed through
 * HeaderRouter and logged through SiteManager. A subpath is then taken from the servlet path,
 * stored as a request attribute, and the request is forwarded to a fixed dispatcher target.
 * Subclasses change only the marker that ends the subpath, and each sets one extra attribute
 * before calling super.process.
 */
package com.velronia.sradef.servlet;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.routing.HeaderRouter;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class PathServlet extends HttpServlet
{
	/**
	 * Returns the lowercased servlet path up to the first occurrence of getMarker(), after the
	 * optional one-character trim. It returns "" when the marker is absent. For example, if the
	 * marker is found at index 5, the first five characters are returned. One exact prefix value
	 * is then swapped for another.
	 */
	protected String getSubpath(HttpServletRequest req)
	{
		String p = req.getServletPath().toLowerCase();
		if(p.startsWith("")) p = p.substring(1);

		int index = p.indexOf(getMarker());
		if(index == -1)		return "";
		
		String pp = p.substring(0, index);
		if(pp.equals(StringDecoder.decode(""))) pp = StringDecoder.decode("");
		return pp;
	}
	
	/**
	 * Default marker; each subclass overrides this to choose where the subpath ends.
	 */
	protected String getMarker() {	return StringDecoder.decode(""); }
	
	/**
	 * Returns true only after it has set a 302 status and a redirect header. The caller relies on
	 * that result to stop processing.
	 */
	protected boolean redirectSecure(HttpServletRequest req, HttpServletResponse res)
	{
		String hostName = SiteManager.getHostName(req);
		if(hostName == null)	return false;
		
		// Reloads the settings file on every request, so edits to the host list take effect
		// without a restart.
		SettingsStore.getInstance().refresh();
		if(!req.isSecure() && SettingsStore.getInstance().contains(hostName)) // Only if not already secure and the host name is listed
		{
			String url =  req.getRequestURL().toString();
			String secureUrl = "";
			
			// The rewrite happens only when the URL matches both the expected start and end.
			// Otherwise the method falls through to false and the request is processed normally.
			if(url.toLowerCase().startsWith(StringDecoder.decode("")) && url.toLowerCase().endsWith(StringDecoder.decode("")) )
			{
				url = url.substring(StringDecoder.decode("").length());
				secureUrl = StringDecoder.decode("") + url;
				if(req.getQueryString() != null) 
				{
					secureUrl +=  StringDecoder.decode("") + req.getQueryString();
				}
				
				res.setStatus(HttpServletResponse.SC_FOUND);
				res.setHeader(StringDecoder.decode(""), secureUrl);
				
				return true;
			}
		}
		return false;
		
	}
	
	/** Handle the GET method. */
    public void doGet( HttpServletRequest request,  HttpServletResponse response)
    	throws ServletException, IOException
    {
    	process(request, response);
    }
	
	/** Handle the POST method. */
    public void doPost( HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
    {
    	process(request, response);
    }

	public void destroy() 	{}

    protected void process(HttpServletRequest req, HttpServletResponse res)
    {
    	// The response already carries the redirect, so forwarding must not happen as well.
    	if(redirectSecure(req, res)) 	return;
    	RequestDispatcher rd = req.getRequestDispatcher(StringDecoder.decode(""));
    	HeaderRouter hr = HeaderRouter.getInstance();
    	hr.handle(req);

		SiteManager sm = SiteManager.getInstance();
		String subpath = "";

		try 
		{
			sm.logVisit(req);
			subpath = getSubpath(req);
			req.setAttribute(StringDecoder.decode(""), subpath);
			
			// Optional request flag controlled by a system property
			String val = System.getProperty(StringDecoder.decode(""), "");
	    	// With the property unset, the lookup yields "". The extra attribute is set only when
	    	// the property equals one specific value.
	    	if(val.equals(StringDecoder.decode(""))) 
				req.setAttribute("", StringDecoder.decode(""));

			rd.forward(req, res);
		} 
		catch (ServletException e)
		{ 
			// Forwarding errors are only logged and the method returns normally, so doGet and
			// doPost never pass them to the container.
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return;
		} catch (IOException e) 
		{
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e );
			return;
		} 

		return;
    }	
}
