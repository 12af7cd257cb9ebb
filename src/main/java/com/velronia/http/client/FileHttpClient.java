package com.velronia.http.client;

import unnamed.StringDecoder;

/**
 * HTTP client that adds extra request headers to every request.
 */
public class FileHttpClient extends HttpClient {
	
	public FileHttpClient(int timeout) {
		super(timeout);
	}
	
	@Override
	protected void configure() { 
		response.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		response.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		response.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
	} 
	
}
