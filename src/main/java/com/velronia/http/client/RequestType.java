package com.velronia.http.client;

/** The HTTP method of a request made by {@link HttpClient}: URL is a plain GET through the URL's own handler. */
public enum RequestType {
	/**
	 * One constant per kind of request HttpClient makes.
	 */
	URL, GET, POST
}
