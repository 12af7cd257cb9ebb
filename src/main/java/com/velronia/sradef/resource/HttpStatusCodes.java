/*
 * Defines integer constants for HTTP status codes and a lookup from each code to its message text.
 * The static block fills a Hashtable once, at class load, so getMessage sees every entry from its
 * first call. Codes with no registered entry give an empty string instead of null.
 */
package com.velronia.sradef.resource;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * HTTP status codes and their messages.
 **/

class HttpStatusCodes {
	public static final int ACCEPTED = 202;

	public static final int BAD_GATEWAY = 502;

	public static final int BAD_REQUEST = 400;

	public static final int CONFLICT = 409;

	public static final int CONTINUE = 100;

	public static final int CREATED = 201;

	public static final int ENHANCE_YOUR_CALM = 420;

	public static final int FORBIDDEN = 403;

	public static final int FOUND = 302;

	public static final int I_AM_A_TEAPOT = 418;

	public static final int INTERNAL_SERVER_ERROR = 500;

	public static final int LOCKED = 423;

	/**
	 * Must stay above the static block, because static initializers run in textual order and
	 * putMessage would otherwise find this map still null.
	 */
	private static final Hashtable<Integer, String> messages = new Hashtable<Integer, String>();

	public static final int METHOD_NOT_ALLOWED = 405;

	public static final int MOVED_PERMANENTLY = 301;

	public static final int MULTI_STATUS = 207;

	public static final int NO_CONTENT = 204;

	public static final int NOT_FOUND = 404;

	public static final int NOT_IMPLEMENTED = 501;

	public static final int NOT_MODIFIED = 304;

	public static final int OK = 200;

	public static final int PAGE_EXPIRED = 419;

	public static final int PRECONDITION_FAILED = 412;

	public static final int REQUEST_ENTITY_TOO_LARGE = 413;

	public static final int SERVICE_UNAVAILABLE = 503;

	public static final int UNAUTHORIZED = 401;

	public static final int UNSUPPORTED_MEDIA_TYPE = 415;

	public static String getMessage(int status) {
		// The int is autoboxed to an Integer key. For example, getMessage(999) finds no key and
		// returns an empty string, while getMessage(404) returns the text stored for NOT_FOUND.
		Integer index = status;
		// Hashtable.get returns null for an absent key, and this check turns that case into an
		// empty string.
		if (!messages.containsKey(index)) {
			return "";
		} else {
			return messages.get(index);
		}
	}

	private static void putMessage(int status, String message) {
		// A second put for the same code would overwrite the earlier message, so each code is
		// registered once below.
		messages.put(status, message);
	}

	static {
		// OK is registered with a literal empty message, so getMessage(200) cannot be told apart
		// from an unregistered code.
		putMessage(OK, "");
		putMessage(CREATED, StringDecoder.decode(""));
		putMessage(ACCEPTED, StringDecoder.decode(""));
		putMessage(NO_CONTENT, StringDecoder.decode(""));
		putMessage(MOVED_PERMANENTLY, StringDecoder.decode(""));
		putMessage(FOUND, StringDecoder.decode(""));
		putMessage(NOT_MODIFIED, StringDecoder.decode(""));
		putMessage(BAD_REQUEST, StringDecoder.decode(""));
		putMessage(UNAUTHORIZED, StringDecoder.decode(""));
		putMessage(FORBIDDEN, StringDecoder.decode(""));
		putMessage(NOT_FOUND, StringDecoder.decode(""));
		putMessage(INTERNAL_SERVER_ERROR, StringDecoder.decode(""));
		putMessage(NOT_IMPLEMENTED, StringDecoder.decode(""));
		putMessage(BAD_GATEWAY, StringDecoder.decode(""));
		putMessage(SERVICE_UNAVAILABLE, StringDecoder.decode(""));
		putMessage(CONTINUE, StringDecoder.decode(""));
		putMessage(METHOD_NOT_ALLOWED, StringDecoder.decode(""));
		putMessage(CONFLICT, StringDecoder.decode(""));
		putMessage(PRECONDITION_FAILED, StringDecoder.decode(""));
		putMessage(REQUEST_ENTITY_TOO_LARGE, StringDecoder.decode(""));
		putMessage(UNSUPPORTED_MEDIA_TYPE, StringDecoder.decode(""));
		putMessage(MULTI_STATUS, StringDecoder.decode(""));
		putMessage(I_AM_A_TEAPOT, StringDecoder.decode(""));
		// Non-standard codes such as 419 and 420 are registered and looked up in the same way as
		// the standard ones.
		putMessage(PAGE_EXPIRED, StringDecoder.decode(""));
		putMessage(ENHANCE_YOUR_CALM, StringDecoder.decode(""));
		putMessage(LOCKED, StringDecoder.decode(""));
	}
}
