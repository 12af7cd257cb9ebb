package com.velronia.servlet;

/**
 * The HTTP method of a StubHttpRequest.
 */
public enum RequestMode {
	/**
	 * Only GET and POST can be modelled; ordinals follow this order.
	 */
	GET, POST
}
