/*
 * Error page action: takes a title and message at construction and, when processed, publishes them
 * and a combined error string as request attributes, then forwards to the generic error JSP.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.AuthFilter;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

public class GenericErrorAction extends BaseServlet {

	private String message;
	private String title;

	public String getMessage() {
		return message;
	}

	public GenericErrorAction( AuthFilter authFilter, String title, String message) {

		super();
		// The auth filter passed in is set as the dispatcher before process can forward.
		setDispatcher(authFilter);
		this.title = title;
		this.message = message;
	}

	@Override
	public boolean process() {

        request.setAttribute(StringDecoder.decode(""), title);
        request.setAttribute("message", message);
        request.setAttribute( "errorMsg", StringDecoder.decode("") + title + StringDecoder.decode("") + message);

        forward( "/GenericError.jsp" );
        return true;
	}
}
