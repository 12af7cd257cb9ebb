/*
 * Supplies a servlet with request data built in memory. Parameters, attributes, cookies and the
 * session are set through setters, and headers are parsed on demand from a raw header block. The
 * constructor fills rawHeaders with a fixed set of browser-style headers and creates a new
 * StubHttpSession; setRawHeaders and setSession can replace either one. Methods with no backing
 * data return fixed values such as 0, false, null or an empty string. getMethod chooses its result
 * from the RequestMode given at construction.
 */
package com.velronia.servlet;

import com.velronia.util.FileUtils2;
import com.velronia.cache2.DnsLookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import unnamed.StringDecoder;

/**
 * A stand-in for an HttpRequest object
 * 
 */
public class StubHttpRequest implements HttpServletRequest {

	/**
	 * mode_ decides the result of getMethod, and remoteAddr_ feeds both getRemoteAddr and the
	 * lookup in getRemoteHost. cookies stays null until setCookies is called.
	 */
	public StubHttpRequest(final RequestMode mode_, final String remoteAddr_) {
		attributes = new Hashtable<String, Object>();
		mode = mode_;
		remoteAddr = remoteAddr_;
		parameters = new Hashtable<String, String>();
		// The trailing empty line ends the header block that InternetHeaders parses.
		rawHeaders = "Host: localhost\r\nUser-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:73.0) Gecko/20100101 Firefox/73.0\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\r\nAccept-Language: en-US,en;q=0.5\r\nAccept-Encoding: gzip, deflate\r\nReferer: http://localhost:7860/FrontController?operation=205\r\nDNT: 1\r\nConnection: keep-alive\r\nCookie: JSESSIONID=EA0D517463F41094DAFFD052DE47F979\r\nUpgrade-Insecure-Requests: 1\r\nCache-Control: max-age=0\r\n\r\n";
		session = new StubHttpSession();
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(final String arg0) throws UnsupportedEncodingException {
		characterEncoding = arg0;
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public long getContentLengthLong() {
		return 0;
	}

	@Override
	public String getContentType() {
		return "text/html";
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public String getParameter(final String arg0) {
		// Returns null for an unknown name; a null name throws NullPointerException from
		// Hashtable.
		return parameters.get(arg0);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters.keys();
	}

	@Override
	public String[] getParameterValues(final String arg0) {
		// The result is always a one-element array, so an unknown name gives an array holding null
		// rather than null itself.
		return new String[] { getParameter(arg0) };
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return null;
	}

	@Override
	public String getProtocol() {
		return StringDecoder.decode("");
	}

	@Override
	public String getScheme() {
		return StringDecoder.decode("");
	}

	@Override
	public String getServerName() {
		return StringDecoder.decode("");
	}

	@Override
	public int getServerPort() {
		return 80;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return null;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public String getRemoteHost() {
		// The address goes to DnsLookup on every call; this class keeps no copy of the result.
		return DnsLookup.resolveAddress(remoteAddr);
	}

	@Override
	public Object getAttribute(final String arg0) {
		return attributes.get(arg0);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	@Override
	public void setAttribute(final String arg0, final Object arg1) {
		// Hashtable rejects null, so a null name or value throws NullPointerException, and an
		// existing name has its value replaced.
		attributes.put(arg0, arg1);
	}

	@Override
	public void removeAttribute(final String arg0) {
	}

	@Override
	public RequestDispatcher getRequestDispatcher(final String arg0) {
		return null;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public AsyncContext startAsync() {
		return null;
	}

	@Override
	public AsyncContext startAsync(final ServletRequest arg0, final ServletResponse arg1) {
		return null;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		// The array is null until setCookies is called, and it is returned exactly as stored.
		return cookies;
	}

	@Override
	public long getDateHeader(final String arg0) {
		return 0;
	}

	@Override
	public String getHeader(final String arg0) {
		try {
			// rawHeaders is parsed again on each call, so setRawHeaders takes effect at once.
			// Names match without regard to case, the values of a repeated header are joined with
			// CRLF, and a missing header gives null.
			final InternetHeaders ih = new InternetHeaders(FileUtils2.toStream(rawHeaders));
			return ih.getHeader(arg0, "\r\n");
		} catch (final MessagingException e) {
			// A parse failure is reported as null instead of being thrown.
			return null;
		}
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		try {
			final InternetHeaders ih = new InternetHeaders(FileUtils2.toStream(rawHeaders));
			return ih.getAllHeaderLines();
		} catch (final MessagingException e) {
			return null;
		}
	}

	@Override
	public Enumeration<String> getHeaders(final String arg0) {
		try {
			final InternetHeaders ih = new InternetHeaders(FileUtils2.toStream(rawHeaders));
			// getMatchingHeaderLines takes an array of names, so the single name is wrapped in a
			// one-element array.
			String[] names = new String[1];
			names[0] = arg0;
			return ih.getMatchingHeaderLines(names);
		} catch (final MessagingException e) {
			return null;
		}
	}

	@Override
	public int getIntHeader(final String arg0) {
		return 0;
	}

	@Override
	public String getMethod() {
		// GET mode yields one decoded method name. Any other mode, including a null mode, yields
		// the other.
		if (mode == RequestMode.GET) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	@Override
	public String getPathInfo() {
		return "";
	}

	@Override
	public String getPathTranslated() {
		return "";
	}

	@Override
	public String getContextPath() {
		return null;
	}

	@Override
	public String getQueryString() {
		return "";
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(final String arg0) {
		return false;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		// The id comes from the current session, so replacing the session through setSession
		// changes it. A null session makes this throw NullPointerException.
		return session.getId();
	}

	@Override
	public String getRequestURI() {
		return null;
	}

	@Override
	public StringBuffer getRequestURL() {
		return null;
	}

	@Override
	public String getServletPath() {
		return null;
	}

	@Override
	public HttpSession getSession(final boolean arg0) {
		return null;
	}

	@Override
	public HttpSession getSession() {
		// Returns the session made by the constructor, or the one last passed to setSession.
		return session;
	}

	public void setSession(final HttpSession session_) {
		session = session_;
	}

	public void setCookies(final Cookie[] cookies_) {
		cookies = cookies_;
	}

	public void setRawHeaders(final String headers_) {
		rawHeaders = headers_;
	}

	/**
	 * Any earlier value for the name is replaced, so each name holds exactly one value; a null
	 * name or value throws NullPointerException.
	 */
	public void setParameter(final String name, final String value) {
		parameters.put(name, value);
	}

	public String changeSessionId() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(final HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	@Override
	public void login(final String username, final String password) throws ServletException {
	}

	@Override
	public void logout() throws ServletException {
	}

	@Override
	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException {
		return null;
	}

	@Override
	public Part getPart(final String name) throws IOException, IllegalStateException, ServletException {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(final Class<T> handlerClass) throws IOException, ServletException {
		return null;
	}

	private HttpSession session;
	private String remoteAddr;
	private RequestMode mode;
	private Hashtable<String, String> parameters;
	private Hashtable<String, Object> attributes;
	private Cookie[] cookies;
	/**
	 * Starts as UTF-8 and changes only through setCharacterEncoding, which accepts any name
	 * without checking it.
	 */
	private String characterEncoding = "UTF-8";
	private String rawHeaders;

	@Override
	public boolean isSecure() {
		return false;
	}

	public int getRemotePort() {
		return 80;
	}

	public String getLocalName() {
		return "localhost";
	}

	public String getLocalAddr() {
		return "";
	}

	public int getLocalPort() {
		return 80;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		// A one-element set holding the default locale, the same value getLocale returns.
		Collection<Locale> c = new HashSet<Locale>();
		c.add(Locale.getDefault());
		return Collections.enumeration(c);
	}

	public String getRealPath(final String arg0) {
		return arg0;
	}
}
