/*
 * Splits a query string into a table of URL-decoded names and values, and exposes this package's
 * StringManager for message lookup.
 */
package com.velronia.sradef.resource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.apache.tomcat.util.res.StringManager;

/** Splits a URL query string into its decoded name/value pairs; also holds this package's message strings */
public class QueryParser {

	public static final StringManager sm = StringManager.getManager(QueryParser.class);

	public Hashtable<String, String> parse(String queryString) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (queryString == null) {
			return params;
		}
		for (String pair : queryString.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' gets the value "". For example, "a=1&flag&&b=x+y" gives a→1,
			// flag→"" and b→"x y", and the empty piece is skipped. A repeated name keeps its last
			// value.
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				params.put(name, value);
			}
		}
		return params;
	}
}
