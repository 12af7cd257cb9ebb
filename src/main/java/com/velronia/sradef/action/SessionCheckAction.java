/*
 * Clears temporary attributes when the request belongs to another site, exposes the dispatcher's
 * access value as a request attribute, and forwards.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

public class SessionCheckAction extends BaseServlet {
		
	
	@Override
	public boolean process() {
		if ( ! SiteManager.getInstance ().isSameSite (request, connection)) 
			ContentIncluder.clearTempAttributes (request);
		
		// The access value is read from the dispatcher on each request.
		request.setAttribute (StringDecoder.decode (""), dispatcher.getAccess ());
		forward (StringDecoder.decode (""));
		return true;
	}

}
