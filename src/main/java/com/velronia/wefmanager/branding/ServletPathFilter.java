package com.velronia.wefmanager.branding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This filter rejects requests for servlet paths with a certain suffix unless
 * they are explicitly allowed.
 */
public class ServletPathFilter implements Filter {

	/**
	 * Servlet paths that are always allowed.
	 */
	private List<String> allowedPaths = new ArrayList<String>();

	/**
	 * Encoding from the filter configuration
	 */
	private String encoding = "UTF-8"; //$NON-NLS-1$

	/**
	 * Indicates if the filter is enabled.
	 */
	private boolean enabled = true;

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

		if (filterConfig.getInitParameter(StringDecoder.decode("")) != null) {
			encoding = filterConfig.getInitParameter(StringDecoder.decode(""));
		}

		if (filterConfig.getInitParameter(StringDecoder.decode("")) != null) {
			enabled = !filterConfig.getInitParameter(StringDecoder
					.decode("")).equals(StringDecoder.decode(""));
		}

		allowedPaths.add(StringDecoder.decode(""));
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// If the filter is disabled then do not try to send error msgs
		if (enabled == false
				|| (request instanceof HttpServletRequest) == false) {
			chain.doFilter(request, response);
			return; // no downstream filters
		}

		String servlet = null;
		HttpServletRequest hsr = ((HttpServletRequest) request);
		servlet = hsr.getServletPath();

		// Screen paths with the filtered suffix
		if (servlet != null
				&& servlet.endsWith(StringDecoder.decode("")))
		{
			if (allowedPaths.contains(servlet)) {
				chain.doFilter(request, response);
				return; // no downstream filters
			}
		} else {
			chain.doFilter(request, response);
			return; // no downstream filters
		}

		if (response instanceof HttpServletResponse) {
			HttpServletResponse hsr2 = (HttpServletResponse) response;
			hsr2.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		return; // no downstream filters
	}
}// EOC
