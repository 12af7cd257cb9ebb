package com.velronia.sradef.resource;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects details of a request: the client address, the user agent,
 * a session value and the first segment of the requested path.
 */
public class RequestContext {
	String				label;
	String				firstPathSegment;
	String				sessionValue;
	String				userAgent;
	String				clientAddress;

	public RequestContext(HttpServletRequest request, String path) {

		this.clientAddress = RequestUtils.getClientAddress(request);
		this.userAgent = "" + request.getHeader(unnamed.A.F("")); // to avoid NULL
		this.sessionValue = (String)request.getSession().getAttribute("");
		if (path == null){
			this.firstPathSegment = "ERROR_NO_PATH";
			return;
		}
		String[] segments;
		if((segments = FileUtils2.splitPath(path)) == null){
			this.firstPathSegment = "ERROR_NO_PATH_NULL";
			return;
		}
		if (segments.length == 0) {
			this.firstPathSegment = "ERROR_NO_PATH_ZERO";
			return;
		}
		
		this.firstPathSegment = segments[0];
	}

}
