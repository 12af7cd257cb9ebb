package com.velronia.core.http.client.request;

import com.velronia.http.client.HttpResponse;

/** A POST request made by com.velronia.http.client.HttpClient. */
public class PostRequest extends HttpResponse {

	public PostRequest(String url) {
		super(url);
	}

	@Override
	protected String getMethod() {
		// This exact name makes HttpSession2 turn on output and send getEntity(), which is empty
		// here.
		return "POST";
	}
}
