/*
 * Stores the request info as a request attribute, then forwards to a fixed page, and always
 * reports success.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class ForwardHandler3 extends BaseServlet{

	@Override
	public boolean process(){

		String sParams = getRequestInfo();
		
		request.setAttribute(StringDecoder.decode(""), sParams );
		forward(StringDecoder.decode(""));
		
		return true ;
	}
}
