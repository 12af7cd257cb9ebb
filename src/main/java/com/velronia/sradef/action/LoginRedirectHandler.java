package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.web.base.BaseHandler;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * LoginRedirectHandler sets a few user properties on the session and then redirects the request.
 */
public class LoginRedirectHandler extends BaseHandler {

/**
 * boolean process - Process and send HTTP return code.
 * 
 */
	@Override
	public boolean process() {
		String path;

		// Set some session variables
		request.getSession().setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getUserId() );
		request.getSession().setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getUserName() );
		request.getSession().setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getUserRole() );
		request.getSession().setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getUserEmail() );

		try {
			path = StringDecoder.decode("");
			response.sendRedirect(path);
		} catch (IOException ioe) {
			PerfLog.log2( PerfLog.ERROR, this, ioe.getMessage(), ioe );
		}
		
		return true;
	}
	
}
