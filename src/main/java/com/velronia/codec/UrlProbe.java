/*
 * Probes a URL with a GET request through HttpClient and keeps the response headers under
 * lower-case names. The status code is parsed from the header entry that getResponseHeaders adds.
 * Failures are stored as negative status codes with a message instead of being thrown. probe must
 * run before the getters return anything, and a failed probe leaves the headers from any earlier
 * successful probe in place.
 */
package com.velronia.codec;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

public class UrlProbe {
	
	/**
	 * All error codes are negative, so they cannot clash with real HTTP status codes.
	 */
	public static final int ERROR_MALFORMED_URL = -3;
	public static final int ERROR_DEFAULT = -1;
	public static final int ERROR_UNKNOWN_HOST = -2;
	public static final int ERROR_CONNECT = -4;
	public static final int ERROR_SSL_HANDSHAKE = -7;
	public static final int ERROR_IO = -5;
	public static final int ERROR_UNKNOWN = -100;
	public static final int ERROR_ILLEGAL_ARGUMENT = -6;
		
	/**
	 * Set only after the headers are copied; until then getHeader returns an empty string.
	 */
	private boolean fetched;
	private Map<String, List<String>> headers;
	private String errorMessage;
	private int statusCode;
	
	public String getAllHeaders() {
		return getHeader("");
	}
	
	public void probe(String url, boolean prepareUrl) {
		// Declared outside the try so the UnknownHostException handler can report the host.
		String hostEntry = "";
		try {
			String thisUrl = prepareUrl?FileUtils2.prepareUrl(url):url;	
			URL theUrl = new URL(thisUrl);
			hostEntry = theUrl.getHost();
			HttpClient client = new HttpClient();
			Map<String, List<String>> tmp = client.getResponseHeaders(thisUrl);

			Iterator<String> keys = tmp.keySet().iterator();
			headers = new HashMap<String, List<String>>(tmp.size());
			while (keys.hasNext()) {
				String key =  keys.next();
				// HttpURLConnection reports the status line under a null key; skipping it avoids
				// calling toLowerCase on null.
				if (key == null) continue;
				
				List<String> value = tmp.get(key);
				// Lower-casing the keys here, and the name in getHeader, makes header lookups
				// case-insensitive.
				headers.put(key.toLowerCase(), value);
				System.out.println(key + StringDecoder.decode("") + FileUtils2.joinValues(value));
			}
			// Must be set before getHeader is called below, which returns an empty string while
			// fetched is false.
			this.fetched = true;
			String responseCode = this.getHeader(StringDecoder.decode(""));
			statusCode = FileUtils2.parseIntOrDefault(responseCode, -1);
			// An unparsable code gives -1, the same value as ERROR_DEFAULT.
			if (statusCode == -1) {
				this.errorMessage = "";
				return;
			}
			
		} catch (MalformedURLException mue) {
		    this.statusCode = ERROR_MALFORMED_URL;
		    this.errorMessage = new StringBuilder(StringDecoder.decode("")).append(url).append(StringDecoder.decode("")).toString();
		    return;
		}
		catch (UnknownHostException uhe) {
			this.statusCode = ERROR_UNKNOWN_HOST;
			this.errorMessage = new StringBuilder(StringDecoder.decode("")).append(hostEntry).toString();
			return;
		} catch (ConnectException e) {
			this.statusCode = ERROR_CONNECT;
			this.errorMessage = "";
			return;
		} catch (javax.net.ssl.SSLHandshakeException sslh) {
			this.statusCode = ERROR_SSL_HANDSHAKE;
			this.errorMessage = new StringBuilder(StringDecoder.decode("")).append(sslh.getMessage()).toString();
			return;
		}catch (IOException e) {
			this.statusCode = ERROR_IO;
			this.errorMessage = e.getMessage();
			return;
		}catch (IllegalArgumentException e) {
			this.statusCode = ERROR_ILLEGAL_ARGUMENT;
			this.errorMessage = e.getMessage();
			return;
		}
		catch (Throwable e) {
			this.statusCode = ERROR_UNKNOWN;
			this.errorMessage = e.getMessage();		}
	}
	
	/**
	 * Always normalises the URL first; problems are reported through getStatusCode and
	 * getErrorMessage rather than thrown.
	 */
	public void probeUrl(String url) throws CodedException {
		probe(url, true);
	}
	
	/**
	 * Returns an empty string if nothing was fetched, the name is null or the header is absent.
	 * Multiple values are joined into one string.
	 */
	public String getHeader(String name) {
		if (!fetched) return "";
		if (name == null) return "";
		List<String> v = headers.get(name.toLowerCase());
		if (v == null) return "";
		return FileUtils2.joinValues(v);
	}
	
	public String getContentType() {
		return this.getHeader(StringDecoder.decode(""));
	}
	
	public String getServer() {
		return this.getHeader(StringDecoder.decode(""));
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

}
