package com.velronia.sradef.auth;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.oauth.AuthServerParamFactory;
import com.velronia.oauth.AuthServerParams;
import com.velronia.oauth.OAuthManager;
import com.velronia.oauth.OAuthUser;
import com.velronia.sradef.config.OAuthConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OAuthLogin {
	
	/**
	 * Initializes OAuth security using the configured server, if applicable
	 * and updates the session with user's info. 
	 * 
	 * Returns the redirect URL if OAuth requests one; otherwise the details of the current
	 * logged in user are stored in session and null is returned. 
	 * 
	 * @param httpServletRequest Current request; request variables are used to discover OAuth params.
	 * @param authServerUrl Ignored; the configured server URL is used instead.
	 * @return Redirect URL, or null. 
	 * 
	 */
	
	
	public String loginWithOAuth (HttpServletRequest httpServletRequest, String authServerUrl){
		
		authServerUrl = OAuthConfig.getInstance().getServerUrl();
		

		try {
			
			// Initialize the engine
			if (!OAuthManager.getInstance().isInitialized()){
			
				// Download server params and set them on OAuth Manager
				AuthServerParamFactory paramFactory = new AuthServerParamFactory();
				
				AuthServerParams params = paramFactory.fetchParams(authServerUrl);
				
				params.setClientId(OAuthConfig.getInstance().getClientId());
				params.setClientSecret(OAuthConfig.getInstance().getClientSecret());		
				OAuthManager.getInstance().initialize(params);
			}
			// Initiate the handshake and redirect. 
			
			String redirectUrl =  OAuthManager.getInstance().redirectTo(httpServletRequest);
			
			if (redirectUrl != null) { // looks like user is not yet logged in. redirect.
				return redirectUrl;
			} 
			
			// If we are back here, then we are all good. User has logged in via OAuth. 
		    OAuthUser user = OAuthManager.getInstance().getLoggedInUser(httpServletRequest);
		    httpServletRequest.getSession().setAttribute ("", user);
				   
		} catch (CodedException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + authServerUrl + StringDecoder.decode("") + e.getMessage ());
		} catch (IOException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		}
		return null;	
		
		
		
	}


}
