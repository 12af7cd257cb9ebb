/*
 * Joins name/value pairs into one query string, each name and value encoded with
 * URL.encodeComponent.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class QueryStringBuilder {

	public static String buildQueryString(List<NameValue> params)
	{

		// ---------------------------------------
		// Build the query string
		// ---------------------------------------
		StringBuffer buffer = new StringBuffer();
		for ( int cnt = 0 ; cnt < params.size() ; cnt ++ )
		{
			NameValue nv = params.get(cnt);
			// The pair separator goes only between pairs, so an empty list gives an empty string.
			if ( cnt > 0 )
				buffer.append(StringDecoder.decode(""));
			buffer.append(URL.encodeComponent(nv.getName()));
			buffer.append(StringDecoder.decode(""));
			buffer.append(URL.encodeComponent(nv.getValue()));
		}
		return buffer.toString();
	}
}
