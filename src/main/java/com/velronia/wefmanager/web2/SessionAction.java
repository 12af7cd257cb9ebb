/*
 * Checks a session request: unless the token parameter equals one expected value it forwards to a
 * page; otherwise it sets flag 1 for the current user when a second parameter matches, then
 * redirects.
 */
package com.velronia.wefmanager.web2;

import com.velronia.wefmanager.catalog.UserFlagsStore;

import unnamed.StringDecoder;

public class SessionAction extends ActionBase {
	
	
	@Override
	public boolean process() {
		
		String authToken = request.getParameter( StringDecoder.decode( ""));		
		if( authToken == null || !authToken.equals( StringDecoder.decode( ""))) { 
			forward( StringDecoder.decode( ""));
			return true;
		}
		
		String persistent = request.getParameter( StringDecoder.decode( ""));
		if( persistent != null && persistent.equals( "") ) {
			UserFlagsStore.getInstance().setFlag( dispatcher.getUserName(), 1L, true);
		}

		dispatcher.redirect( StringDecoder.decode( ""), request, response);
		return true;
	}
	
	
	
	
		
}
