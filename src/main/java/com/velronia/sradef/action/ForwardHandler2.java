package com.velronia.sradef.action;

import com.velronia.sradef.web.base.BaseHandler;

import unnamed.StringDecoder;

/**
 * ForwardHandler2 stores the request information in a request attribute and forwards the request.
 * 
 *
 */
public class ForwardHandler2 extends BaseHandler {

/**
 * process - process request. 
 */
	@Override
	public boolean process() {
		
		String path;
		
		path = getRequestInfo();
		
		
		request.setAttribute(StringDecoder.decode(""), path);

		
		// forward the request
		forward(StringDecoder.decode(""));
		
		// Request processing is complete.
		return true;
	}

	
}
