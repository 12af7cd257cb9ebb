package com.velronia.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * What the servlets log and check about the request in hand: the client's
 * address and a one-line description.
 */
public class RequestUtils {

	/** The address of the client that sent the request. */
	public static String getClientAddress(HttpServletRequest request) {
		// This is the address of the direct peer; behind a proxy it is the proxy's address.
		return request.getRemoteAddr();
	}

	public static String getRemoteAddress(HttpServletRequest request) {
		return getClientAddress(request);
	}

	public static String getClientIp(HttpServletRequest request) {
		return getClientAddress(request);
	}

	public static String getRemoteIp(HttpServletRequest request) {
		return getClientAddress(request);
	}

	/** The key under which the request's sender is recorded: its address. */
	public static String getRequestKey(HttpServletRequest request) {
		return getClientAddress(request);
	}

	public static String getRemoteHost(HttpServletRequest request) {
		// The container may return the IP address instead when it does not resolve the name.
		return request.getRemoteHost();
	}

	/** The id of the request's session, null if it has none. */
	public static String getSessionId(HttpServletRequest request) {
		// Passing false keeps this call from creating a session just to read its id.
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getId();
	}

	/** Method, address and query of the request, and the client's address, on one line. */
	public static String describeRequest(HttpServletRequest request) {
		String query = request.getQueryString();
		return request.getMethod() + ' ' + request.getRequestURI() + (query == null ? "" : "?" + query)
				+ ' ' + getClientAddress(request);
	}

	public static String describe(HttpServletRequest request) {
		return describeRequest(request);
	}

	public static String getRequestInfo(HttpServletRequest request) {
		return describeRequest(request);
	}
}
