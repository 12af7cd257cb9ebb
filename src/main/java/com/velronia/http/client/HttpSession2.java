/*
 * Turns an HttpResponse into an HttpURLConnection, applying the timeouts, the optional HTTP proxy
 * with Basic credentials, the stored cookies and the request's own headers, then reads the status,
 * headers and body back into the request. Cookies from Set-Cookie headers persist in this session,
 * one per name, and go out with every later request it executes. The connection does not follow
 * redirects, so the caller sees the 3xx status and the Location header.
 */
package com.velronia.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Carries out {@link HttpResponse} requests over HttpURLConnection, with timeouts, an optional proxy
 * with Basic credentials, and the cookies the server sets.
 */
public class HttpSession2 {

	/** The proxy the requests go through; none until {@link #setProxy(String, int)}. */
	public static class ProxySettings {
		private String host;
		private int port;

		public void setProxy(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/** The credentials sent to the proxy. */
	public static class CredentialStore {
		private Credentials credentials;

		/**
		 * The realm and host are ignored; the last credentials added replace any earlier ones.
		 */
		public void addCredentials(String realm, String host, Credentials credentials) {
			this.credentials = credentials;
		}
	}

	private int connectTimeout;
	private int readTimeout;
	private final ProxySettings proxy = new ProxySettings();
	private final CredentialStore credentials = new CredentialStore();
	private final List<String> cookies = new ArrayList<String>();
	/**
	 * Only connect sets it; isConnected reports whether it has been set.
	 */
	private String connectedUrl;

	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}

	public ProxySettings getProxy() {
		return proxy;
	}

	public CredentialStore getCredentials() {
		return credentials;
	}

	public boolean isConnected() {
		return connectedUrl != null;
	}

	public void connect(String url) {
		connectedUrl = url;
	}

	public List<String> getCookies() {
		return cookies;
	}

	/** Sends the request and reads the status, the headers and the body into it. */
	public void execute(HttpResponse request) throws HttpFailure, IOException {
		HttpURLConnection con;
		try {
			URL url = new URL(request.getUrl());
			// Without a proxy host the URL's default route is used; a port set on its own has no
			// effect.
			con = (HttpURLConnection) (proxy.host == null ? url.openConnection()
					: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port))));
		} catch (ClassCastException e) {
			throw new HttpFailure(request.getUrl(), e);
		}
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		con.setInstanceFollowRedirects(false);
		con.setUseCaches(request.isUseCaches());
		// Credentials are sent only when a proxy host is set, encoded as user:password in Base64.
		if (proxy.host != null && credentials.credentials != null) {
			String pair = credentials.credentials.getUser() + ":" + credentials.credentials.getPassword();
			con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (!cookies.isEmpty()) {
			con.setRequestProperty("Cookie", String.join("; ", cookies));
		}
		for (Header2 h : request.getRequestHeaders()) {
			con.addRequestProperty(h.getName(), h.getValue());
		}
		// Every request property and the method must be set before getOutputStream or
		// getResponseCode opens the connection.
		con.setRequestMethod(request.getMethod());
		if (request.getMethod().equals("POST")) {
			con.setDoOutput(true);
			con.getOutputStream().write(request.getEntity());
		}
		int status = con.getResponseCode();
		List<Header2> headers = new ArrayList<Header2>();
		for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
			if (e.getKey() == null) {
				continue; // the status line
			}
			for (String v : e.getValue()) {
				headers.add(new Header2(e.getKey(), v));
				if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
					// Only the name=value pair before the first ';' is kept, so "a=1; Path=/" is
					// stored as "a=1".
					String cookie = v.split(";", 2)[0];
					String name = cookie.split("=", 2)[0] + "=";
					// Drops any earlier cookie with the same name, so the newest value wins.
					cookies.removeIf(c -> c.startsWith(name));
					cookies.add(cookie);
					request.getSession().getCookies().add(cookie);
				}
			}
		}
		// For status 400 and above the body comes from the error stream, which may be null; in
		// that case the body stays empty.
		InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try {
				in.transferTo(body);
			} finally {
				in.close();
			}
		}
		request.setResult(status, headers.toArray(new Header2[0]), body.toByteArray());
		con.disconnect();
	}
}
