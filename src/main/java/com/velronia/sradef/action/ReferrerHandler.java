/*
 * Reads the request description from RequestUtils. When the description does not start with any of
 * three prefixes, it forwards to an error view. When it starts with one of them, it forwards to an
 * error view that includes the description and asks ShutdownManager to exit with that description.
 */
package com.velronia.sradef.action;

import com.velronia.util.RequestUtils;
import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class ReferrerHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		String url = RequestUtils.describeRequest(request);
		if (!url.startsWith("") && !url.startsWith(StringDecoder.decode("")) && !url.startsWith(StringDecoder.decode(""))) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			forwardError(StringDecoder.decode(""), StringDecoder.decode("")+RequestUtils.describeRequest(request)+ StringDecoder.decode(""));
			ShutdownManager.getInstance().exitWithMessage(RequestUtils.describeRequest(request));
		}
		return true;
	}
	
}
