package com.velronia.core.http.client.request;

import com.velronia.http.client.HttpResponse;

/** A GET request made by com.velronia.http.client.HttpClient. */
public class GetRequest extends HttpResponse {

	public GetRequest(String url) {
		super(url);
	}

	@Override
	protected String getMethod() {
		// HttpSession2 sends a body only for POST.
		return "GET";
	}
}
