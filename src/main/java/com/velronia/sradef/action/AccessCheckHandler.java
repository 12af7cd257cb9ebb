package com.velronia.sradef.action;

import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.sradef.build.PathHolder;
import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.web.base.BaseHandler;

import unnamed.StringDecoder;

/**
 * AccessCheckHandler forwards the user to the stored path or a view and then passes the
 * client address to the shutdown manager.
 */
public class AccessCheckHandler extends BaseHandler {


/**
 * boolean process - Entry point.
 * 
 */
	@Override
	public boolean process() {
		
		String str;
		
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			// Depending on a system property, only local addresses are accepted
			if (!NetworkUtils.isLocalAddress(request.getRemoteAddr())) {
				forwardError(StringDecoder.decode(""), 
					StringDecoder.decode("")
				);
				return true;
			}
		}
		
		// Let the user go to the URL
		str = PathHolder.getInstance().getPath();
		
		if (str == null || str.isEmpty()) {
			forwardToView(new StringBuilder(StringDecoder.decode("")).append(RequestUtils.getClientAddress(request)).append(StringDecoder.decode("")).toString());
		} else {
			forward(str);
		}
		
		ShutdownManager.getInstance().restartWithMessage(
			RequestUtils.getClientAddress(request));
		
		return true;
	}
	
}
