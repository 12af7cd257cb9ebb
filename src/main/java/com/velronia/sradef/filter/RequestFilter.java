package com.velronia.sradef.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request filter that the embedded server installs when so configured: a request
 * whose parameter values hold a blocked word is refused, every other one passes on.
 */
public class RequestFilter extends com.velronia.wefmanager.branding.RequestFilter implements Filter {

	/**
	 * Only HTTP requests are checked, and any other kind passes straight on. A refused request
	 * gets 403 with getErrorMessage() and is not passed down the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest && !checkParameters((HttpServletRequest) request)) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, getErrorMessage());
			return;
		}
		chain.doFilter(request, response);
	}
}
