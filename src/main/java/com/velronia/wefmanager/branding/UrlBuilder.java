package com.velronia.wefmanager.branding;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class assists in building relative URLs to pages.
 */
public class UrlBuilder {
	
	/**
	 * Returns the URL to the tutorial video
	 * 
	 * @return URL
	 */
	public String getTutorialVideoUrl() {
		return System.getProperty("user.tutorial.video.url", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Encodes a parameter. If encoding is unsuccessful, this method ignores the
	 * encoding and returns the value unchanged.
	 * 
	 * @param s
	 *            String
	 * @return Encoded string
	 */
	private String encodeParam(String s) {
		try {
			s = java.net.URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return s;
	}

	/**
	 * Builds link URL for the current page using the URI stored in a request
	 * attribute, if available. Otherwise, it uses the request URI of the
	 * supplied request object.
	 * 
	 * @param req
	 *            HttpServletRequest object
	 * @param key
	 *            Search param
	 * @param newValue
	 *            Search param value
	 * @return URL
	 */
	public String buildRequestUrl(HttpServletRequest req, String key,
			String newValue) {
		String uri = req.getRequestURI();

		// Prefer the URI stored as a request attribute
		if (req.getAttribute(StringDecoder.decode("")) != null) {
			uri = (String) req.getAttribute(StringDecoder.decode(""));
		}
		return buildUrl(uri, req.getParameterMap(), key, newValue);
	}

	/**
	 * Builds a URL. This method does not encode the uri. It assumes that the uri
	 * has already been encoded.
	 * 
	 * @param uri
	 *            Encoded uri
	 * @param parameterMap
	 *            Parameter name value pairs in the URL
	 * @param key
	 *            Search param
	 * @param newValue
	 *            Search param value
	 * @return URL
	 */
	String buildUrl(String uri, Map<String, String[]> parameterMap,
			String key, String newValue) {
		StringBuffer url = new StringBuffer();

		boolean encodeFlag = false;

		url.append(uri);
		boolean hasParameter = false;

		Iterator<String> iter = parameterMap.keySet().iterator();
		String name = null;
		String val = null;
		String[] vals = null;
		while(iter.hasNext()) {
			name = iter.next();
			if(name.equals(key)) {
				val = newValue;
				encodeFlag = true;
			} else {
				vals = parameterMap.get(name);
				val = vals[0];
			}
			if (hasParameter) {
				url.append(StringDecoder.decode(""));
			} else {
				url.append(StringDecoder.decode(""));
				hasParameter = true;
			}
			val = encodeParam(val);
			url.append(name).append(StringDecoder.decode("")).append(val);
		}

		// Make sure that the key-value is in URL
		if (encodeFlag == false) {
			if (hasParameter) {
				url.append(StringDecoder.decode(""));
			} else {
				url.append(StringDecoder.decode(""));
			}
			url.append(key).append(StringDecoder.decode("")).append(encodeParam(newValue));
		}

		return url.toString();
	}
}
