/*
 * Wraps an HttpServlet to give page helpers: forwarding requests to pages through the servlet
 * context, writing text responses, checking and copying parameters, and resolving the current
 * user. The constructor keeps the servlet, reads an init parameter and, when AppConfig names a
 * UserResolver class, creates it by reflection. processRequest then uses that resolver, or a
 * request parameter, to fill the user field, and a request attribute can override it. Each forward
 * helper ends in forward, which applies a configured content type and calls setSecurityHeaders
 * before dispatching.
 */
package com.velronia.sradef.auth;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Not itself a servlet; it holds one and reaches the servlet context and init parameters through
 * it.
 */
public class PageServlet {
	
	/**
	 * forward needs this to be non-null; it is set only by the constructor.
	 */
	protected HttpServlet servlet = null;
	protected String defaultPage = "";
	protected String initParam;
    /**
     * Overwritten by each call to processRequest.
     */
    protected String user;
    protected UserResolver userResolver = null;
	/**
	 * Seconds in a day times a day count read from a system property, computed once at class load;
	 * a count of 30 gives 24*60*60*30 = 2,592,000.
	 */
	protected static final  int maxAge = 24 * 60 * 60 * Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));
    
	protected void forward(String page, HttpServletRequest request, HttpServletResponse response){
		
		// Missing inputs are logged and the call returns without throwing, so callers get no
		// failure signal apart from the log.
		if (request == null || response == null){
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		
		if (servlet == null){
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		
		try{

			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + page);
			// The dispatcher comes from the servlet context, so page is a context-relative path; a
			// null dispatcher ends the call with only a debug log.
			RequestDispatcher dispatcher = servlet.getServletConfig().getServletContext().getRequestDispatcher(page);
			if (dispatcher == null){
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
				return;
			}
			String contentType = SettingsStore.getInstance().getValue(StringDecoder.decode(""), "");
	        // The configured type is used only if it is non-empty and no type is set yet, so a
	        // type set earlier, as by forwardWithContentType, wins.
	        if (contentType.length() >  0 && response.getContentType() == null){
	         
	        	response.setContentType(contentType);
	        }

	        // Headers go on before forwarding, because the target page may commit the response.
	        setSecurityHeaders(request, response);
			dispatcher.forward(request, response);
		
		}catch(IOException ie){
			// Dispatch failures are logged with the page name and not rethrown.
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + page + StringDecoder.decode("") + ie.getMessage(), ie);
		}catch(ServletException se){
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + page + StringDecoder.decode("") + se.getMessage(), se);
		}	
	}
	protected void forwardToDefault(String error, HttpServletRequest request, HttpServletResponse response){
		// The error travels to the default page as a request attribute.
		request.setAttribute("", error);
		forward(defaultPage, request, response);
	}

	protected void writeEncodedResponse(String text, HttpServletRequest request, HttpServletResponse response){
		response.setContentType(StringDecoder.decode(""));
		// The encoding must be set before getWriter, because the writer's encoding is fixed when
		// it is obtained.
		response.setCharacterEncoding("");
		try{
			PrintWriter pw = response.getWriter();
			pw.println(text);
		}catch(IOException ie){
			// Write failures are only printed, not passed to the caller.
			ie.printStackTrace();
		}
	}
	
	
	/**
	 * Removes the key, with a decoded suffix appended, and its value from the raw query string. It
	 * expects the request to have a query string.
	 */
	protected String removeQueryParameter(String key, HttpServletRequest request){
		key = key + StringDecoder.decode("");
		String queryString = request.getQueryString(), def = queryString;
		// end is searched from pos, so it is the first separator after the key.
		int pos = queryString.indexOf(key), end = queryString.indexOf(StringDecoder.decode(""), pos);
		if (pos == -1){
			return def;
		}else if (end == -1){
			// the parameter was the only one in the query
			return pos == 0 ? "" : def.substring(0, pos-1);
		}else if (pos == 0){
			return def.substring(end + 1, def.length());
		}else{
			// Drops the separator before the key and keeps the one that ends its value. With the
			// key at 6 and the next separator at 10, this returns characters 0 to 4 followed by
			// everything from 10 on.
			return def.substring(0, pos-1) + def.substring(end, def.length());
		}
	}
	
    /**
     *	Process http request 
     * 
     */
    public void processRequest (HttpServletRequest request, HttpServletResponse response) {

 	    // A configured resolver takes precedence over reading the user from a request parameter.
 	    if (userResolver != null) {
            user = userResolver.resolveUser(request);
	    } else {
	        user = request.getParameter(StringDecoder.decode(""));
	    }

        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String paramName = (String)enumeration.nextElement();
            String paramValue = request.getParameter(paramName);
            PerfLog.log3(PerfLog.DEBUG, this, paramName + StringDecoder.decode("") + paramValue);
        }
        
        // A user set as request attribute takes precedence
        String rmtUser = (String)request.getAttribute(StringDecoder.decode(""));
        // This check runs last, so the attribute wins over both the resolver and the parameter.
        if (rmtUser != null) {
            user = rmtUser;
        }
        
        PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + user);

    }
    
	protected void writePlainResponse(String text, HttpServletRequest request, HttpServletResponse response){
		response.setContentType("");
		try{
			PrintWriter pw = response.getWriter();
			pw.println(text);
		}catch(IOException ie){
			ie.printStackTrace();
		}
	}	
	
	protected boolean hasParameter(String key, HttpServletRequest request){
		
		String value = request.getParameter(key);
		// Whitespace-only values count as absent, so "  " gives false.
		if (value == null || value.trim().length() == 0){
			return false;
		}else{
			return true;
		}
	}


	protected void copyParametersToAttributes(HttpServletRequest request){

		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();){
			String parameter = (String) e.nextElement();
			// Each parameter's first value is stored under the same name, replacing any attribute
			// already there.
			request.setAttribute(parameter, request.getParameter(parameter));
		}
		
	}
	protected void forwardWithContentType(String page, HttpServletRequest request, HttpServletResponse response, String contentType){

		// The requested page travels as a request attribute, and the dispatch always goes to one
		// fixed decoded path.
		request.setAttribute(StringDecoder.decode(""), page);

		if (contentType == null || contentType.trim().length() == 0){
			// A content type is always set here, so forward's configured type is skipped for this
			// path.
			response.setContentType(StringDecoder.decode(""));
		}else{
			response.setContentType(StringDecoder.decode("") + contentType);
		}
		
		forward(StringDecoder.decode(""), request, response);
	}
	
	protected void forwardPage(String page, HttpServletRequest request, HttpServletResponse response){
		forwardWithContentType(page, request, response, null);
	}

	public void init(){
	}
	
	protected void writeResponse(String text, HttpServletRequest request, HttpServletResponse response){
		// Differs from writeEncodedResponse and writePlainResponse only in the content type and
		// whether the encoding is set.
		response.setContentType("");
		response.setCharacterEncoding("");
		try{
			PrintWriter pw = response.getWriter();
			pw.println(text);
		}catch(IOException ie){
			ie.printStackTrace();
		}
	}
	
	/**
	 *  Sets response headers at runtime based on system properties. 
	 */
	protected void setSecurityHeaders(HttpServletRequest request, HttpServletResponse response) {
	    // sent only for secure connections
	    if (    request.isSecure()                    
	            && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))
	            ) {
	          // Sent only when the connection is secure and the property matches; the value ends
	          // with maxAge.
	          response.setHeader(StringDecoder.decode(""), 
	                  StringDecoder.decode("") + maxAge);
	    }
	    
	    if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
	        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
	    }
	    
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))   {
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        // The custom header is also limited to secure requests.
        if (request.isSecure() && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            addCustomHeader(response);
        }
        
        // Runs after all the property-driven headers.
        HeaderRules.getInstance().applyHeaders(response);
    }

    private void addCustomHeader(HttpServletResponse response) {
        String headerValue = KeyStoreFingerprint.getInstance().getFingerprint();
        // A null or empty fingerprint leaves the header unset.
        if (headerValue != null && headerValue.length() > 0) {
            response.setHeader(StringDecoder.decode(""), headerValue);
        }
    }
	
	// Page Servlet
	public PageServlet(HttpServlet servlet){
		this.servlet = servlet;
		initParam = servlet.getInitParameter(StringDecoder.decode(""));
		defaultPage = "";
		
		// Set UserResolver from the AppConfig
		String userResolverClass = AppConfig.getInstance().getUserResolverClass();
        // A blank class name means no resolver. Load, create or cast failures are logged and leave
        // userResolver null, so processRequest falls back to the request parameter.
        if (userResolverClass != null && userResolverClass.trim().length() > 0) {
            try {
                userResolver = (UserResolver)Class.forName(userResolverClass).newInstance();                
            } catch (Exception ex) {
                userResolver = null;
                PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + ex.getMessage(), ex);
            }
        }
		
	}

    
}
