/*
 * Forwards to a view named by a request parameter, adding a fixed suffix when the name does not
 * already end with it. A missing or empty parameter forwards to an error view instead.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class ForwardHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		String f = request.getParameter(StringDecoder.decode(""));
		if (f!=null && f.length()!=0) {
			if (f.endsWith(StringDecoder.decode(""))) {
				forward(f);
			} else {
				forward(f+StringDecoder.decode(""));
			}			
			return true;
		}
		forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		return true;
	}	
	
}
