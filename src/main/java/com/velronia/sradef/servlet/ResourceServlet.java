/*
 * Extends Tomcat's DefaultServlet for static files. serveResource may redirect one exact path,
 * runs HeaderRouter, and then redirects when resolveSpecialResource builds a target for a missing
 * resource from a page-file template. Otherwise it may add one header and hands off to default
 * serving. getRelativePath remaps paths when path mapping is enabled. resolveSpecialResource also
 * calls it, so that remapping applies to both. DELETE, OPTIONS and PUT are recorded in UsageCache
 * and refused with 501.
 */
package com.velronia.sradef.servlet;

import com.velronia.usage.UsageCache;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.routing.HeaderRouter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class ResourceServlet extends DefaultServlet
{

	public static final String DEFAULT_PREFIX = "";

    @Override
    protected void serveResource( HttpServletRequest request, HttpServletResponse response, boolean content, String af) 
        throws IOException, ServletException 
    {
    	// The path is lowercased, so the comparison below ignores case.
    	String servletPath = request.getServletPath().toLowerCase();
        if(servletPath != null && servletPath.equals(StringDecoder.decode("")) )
        {
            response.sendRedirect(StringDecoder.decode(""));
            return;
        }
        
    	HeaderRouter hr = HeaderRouter.getInstance();
    	hr.handle(request);

		// Null is the normal case; any non-null value is sent as the redirect target.
		String redirectUrl = resolveSpecialResource(request);
		if(redirectUrl != null) 
		{
	        response.sendRedirect(redirectUrl);
	        return;
		}
		
		// getSession() creates a session when none exists. Any non-null value of this attribute
		// triggers the extra header.
		String encFlag = (String) request.getSession().getAttribute( "" );
		if(encFlag != null) 
		{
	        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
	        PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + request.getRequestURI());
		}
		
        super.serveResource(request, response, content, af);
    }

    
    @Override
    protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) 
    {
    	// When mapping is off, paths resolve exactly as in DefaultServlet.
    	if(AppConfig.getInstance().isPathMappingEnabled() == false)
    	{
    		return super.getRelativePath(request, allowEmptyPath);
    	}
    	else
    	{
    		// With mapping on, a path with the matching prefix is rebased onto the SiteManager
    		// resources URL or download URL, keeping the remainder after the prefix. A path with
    		// the matching suffix is replaced by a fixed path under the context URL. Anything else
    		// passes through unchanged.
    		String relativePath = super.getRelativePath(request, allowEmptyPath);
    		if ( relativePath.startsWith( "" ) ) 
            {
    			String path = relativePath.substring( "" .length());
    			return "" + SiteManager.getInstance().getResourcesUrl( request ) + path;
            }
    		
    		if ( relativePath.startsWith( "" ) ) 
            {
    			String path = relativePath.substring( "" .length());
    			return "" + SiteManager.getInstance().getDownloadUrl( request ) + path;
            }
    		
    		if ( relativePath.toLowerCase().endsWith( StringDecoder.decode( "" ) ) ) 
    		{
    			return "" +  SiteManager.getInstance().getContextUrl(request) + StringDecoder.decode("");
    		}


    		return relativePath;
    	}
    }

    /**
     * Records the caller in UsageCache, logs the attempt and answers 501. OPTIONS and PUT below do
     * the same.
     */
    public void doDelete( HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException
    {
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
    }


    // Returns a redirect target read from a page file when the requested resource does not exist
    protected String resolveSpecialResource(HttpServletRequest req)
    {
    	// Uses the remapped path, so both existence checks below run against the rewritten
    	// location.
    	String path = getRelativePath(req, true);
    	try
		{
    		String[] pieces;
    		// At least four path segments are required. The first three name the page file and
    		// those from index 3 onward form the tail.
    		if((pieces = FileUtils2.splitPath(path)) == null || pieces.length < 4) return null; 
    		
    		
			WebResource resource = resources.getResource(path);
			// A resource that exists is served normally, with no redirect.
			if(resource.exists()) return null;
			
			// The third segment must be empty or equal one specific value; otherwise no redirect
			// is built.
			String pathSeperator = pieces[2];
			if(pathSeperator.equals("") == false)
			{
				if(pathSeperator.equals(StringDecoder.decode("")) == false) return null;
			}

			String pageFile = "" + pieces[0] + "" + pieces[1] + "" + pieces[2] + "" + "";

			resource = resources.getResource(pageFile);
			if(resource.exists() == false)
			{
				return null;
			}
			else
			{
				// The whole page file, read as UTF-8 and trimmed, is the redirect template.
				String html = new String(resource.getContent(), StandardCharsets.UTF_8);
				
				String styleSheet = html.trim();
				StringBuffer sb = new StringBuffer();
				int start = 3;
				// Joins the tail segments in order. For example, six segments give indices 3, 4
				// and 5.
				for(int index=start; index<pieces.length; index++)
				{
					if(sb.length() > 0) sb.append("");
					sb.append(pieces[index]);
				}

				// Replaces every placeholder occurrence with the joined tail and returns the
				// result as the redirect URL.
				styleSheet = styleSheet.replace(StringDecoder.decode(""), sb.toString());
				return styleSheet;
			}
		} catch (Throwable e) 
		{
			// Any Throwable, such as a failed lookup or read, is logged and yields null, so the
			// request falls back to normal serving.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
		
    }

    
    public void doOptions( HttpServletRequest request,  HttpServletResponse response) 
    	throws ServletException, IOException
    {
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
    }

    public void doPut( HttpServletRequest request,  HttpServletResponse response) 
		throws ServletException, IOException
	{
    	UsageCache.getInstance().recordEntry(RequestUtils.getRemoteAddress(request), 6);
    	PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getRemoteAddress(request)+ StringDecoder.decode(""));
    	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}
    
  }
