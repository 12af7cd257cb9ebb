package com.velronia.core.http.client.request;

import com.velronia.http.client.HttpResponse;

/** A GET request made by com.velronia.http.client.HttpClient. */
public class UrlRequest extends HttpResponse {

	public UrlRequest(String url) {
		super(url);
	}

	@Override
	protected String getMethod() {
		// Sent as a plain GET, the same as GetRequest.
		return "GET";
	}
}
