/*
 * Stores a message in one request attribute and sets a second attribute to a fixed decoded value.
 */
package com.velronia.sradef.build;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestAttributes 
{
	public static void setFlashMessage(HttpServletRequest request,
			String message)
	{
		request.setAttribute(StringDecoder.decode(""), message);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
}
