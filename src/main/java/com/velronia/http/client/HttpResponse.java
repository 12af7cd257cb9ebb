/*
 * Carries one request's URL, extra headers and cache flag in, and holds the status, headers and
 * body that HttpSession2.execute stores through setResult; subclasses supply only the method name.
 * Until execute has run, the status is 0 and the headers and body are empty.
 */
package com.velronia.http.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to one URL and, once {@link HttpSession2#execute(HttpResponse)} has run, its answer:
 * status, headers and body.
 */
public abstract class HttpResponse {

	private final String url;
	/**
	 * Each request gets its own session, and HttpSession2.execute adds every cookie it receives to
	 * this session's list as well.
	 */
	private final HttpSession2 session = new HttpSession2();
	private final List<Header2> requestHeaders = new ArrayList<Header2>();
	private boolean followRedirects;
	private boolean useCaches = true;
	private int statusCode;
	private Header2[] headers = new Header2[0];
	private byte[] body = new byte[0];

	protected HttpResponse(String url) {
		this.url = url;
	}

	/** The HTTP method name. */
	protected abstract String getMethod();

	/** The body a POST sends. */
	protected byte[] getEntity() {
		return new byte[0];
	}

	public String getUrl() {
		return url;
	}

	public HttpSession2 getSession() {
		return session;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public boolean isUseCaches() {
		return useCaches;
	}

	public void addHeader(String name, String value) {
		requestHeaders.add(new Header2(name, value));
	}

	List<Header2> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Package-private: HttpSession2.execute calls it once the answer has been read.
	 */
	void setResult(int statusCode, Header2[] headers, byte[] body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public Header2[] getHeaders() {
		return headers;
	}

	/** The first answer header of that name (case ignored), or null. */
	public Header2 getHeader(String name) {
		for (Header2 h : headers) {
			if (h.getName().equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isRedirect() {
		// Any 3xx status counts: 301 and 304 give true, while 400 gives false.
		return statusCode >= 300 && statusCode < 400;
	}

	public String getRedirectUrl() {
		Header2 location = getHeader("Location");
		return location == null ? null : location.getValue();
	}

	public String getBody() {
		// The body is decoded as UTF-8 whatever charset the answer declares.
		return new String(body, StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		// Returns the stored array itself, so changes to it show up in getBody.
		return body;
	}

	public InputStream getBytesStream() {
		return new ByteArrayInputStream(body);
	}

	public void close() {
		body = new byte[0];
	}
}
