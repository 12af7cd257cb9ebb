/*
 * Issues a session token for the current user, built from the user name and a description of the
 * request. It then sets request attributes for the token, the switching permission and the user
 * name, and forwards to the page.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.RequestUtils;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.SessionTokenManager;

import unnamed.StringDecoder;

/**
 * <p>Title: BrowserSwitchPage</p>
 * <p>Description: Sets the request attributes used for browser switching 
 * and forwards to the page. </p>
 */
public class BrowserSwitchPage extends PageBase {

    @Override
    protected void populateBrowserAttributes() {

        String token    = SessionTokenManager.getInstance().createToken ( dispatcher.getUserName(), 
        									RequestUtils.describeRequest(request) );
	    request.setAttribute( StringDecoder.decode(""), token );
        boolean allowSwitch = SettingsStore.getInstance().getStringOrDefault("allowBrowserSwitching", "false")
        					.equals(StringDecoder.decode(""));
        // Switching is reported as the decoded value only when the allowBrowserSwitching setting
        // matches the decoded comparison string and the license level is at least 3; every other
        // case stores "false".
        request.setAttribute( StringDecoder.decode(""), allowSwitch && LicenseLimits.getInstance().isLevelAtLeast3() ? StringDecoder.decode("") : "false" );
        request.setAttribute( StringDecoder.decode(""), dispatcher.getUserName() );
        
    	this.forward(StringDecoder.decode(""));
    }
    
}
