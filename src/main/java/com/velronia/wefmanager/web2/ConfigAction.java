/*
 * Saves branding settings sent from a form and redirects, or shows the form again with the data
 * directory path. process runs the base setup and then dispatchConfig, which calls applyConfig
 * only when the command parameter matches one value. applyConfig writes through the
 * BrandingSettings singleton, may refresh ServerInfoCache, records a value in SettingsStore and
 * reports the cache's error state before redirecting.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.ServerInfoCache;

import unnamed.StringDecoder;

public class ConfigAction extends ActionBase {
	
		
	private void applyConfig() {
		String lineOne = "";
		String lineTwo = "";
		String headerTitle = "";
		String description = "";
		
		String desc = request.getParameter( StringDecoder.decode( ""));
		// Only one pair of text fields is filled per save; the other pair goes to save as empty
		// strings.
		if( desc.equals( StringDecoder.decode( ""))) {
			lineOne = request.getParameter( StringDecoder.decode( ""));
			lineTwo = request.getParameter( StringDecoder.decode( ""));
		}
		else {
			headerTitle = request.getParameter( StringDecoder.decode( ""));
			description = request.getParameter( StringDecoder.decode( ""));
		}
		
		// Custom Top Template
		String custTopTemplate = request.getParameter( StringDecoder.decode( ""));	
		
		// At license level 2 or below a custom top template cannot be kept, so an empty value is
		// saved instead.
		if( LicenseLimits.getInstance().getLicenseLevel() <= 2 ) {
			custTopTemplate = "";
		}		
	
		boolean resetCaches = false;
		// The stored template is read before save runs, so this compares the old value with the
		// new one.
		if( !BrandingSettings.getInstance().getCustomTemplateUrl().equals( custTopTemplate ) ) {
			// template changed
			resetCaches = true;
		}
		
		BrandingSettings.getInstance().save( lineOne, lineTwo, headerTitle, description, "", request.getParameter( StringDecoder.decode( "")), custTopTemplate );
		BrandingSettings.getInstance().reset( true );
		BrandingSettings settings = BrandingSettings.getInstance();

		// The second reset and the server info refresh run only when the template value changed.
		if( resetCaches ) {
			BrandingSettings.getInstance().reset( false );
			ServerInfoCache.getInstance().refresh();
		}
			
		boolean renderTab = request.getParameter( StringDecoder.decode( "")) != null;
		try {
			// The value is added only when the store does not already hold it, but save runs
			// either way; a failure is only logged, so the redirect below still happens.
			if( !SettingsStore.getInstance().hasValue( "", "" + renderTab ) ) {
				SettingsStore.getInstance().addValue( "", "" + renderTab, (short) 4 );
			}
			SettingsStore.getInstance().save();
		}
		catch( ServiceException se ) {
			PerfLog.log3( PerfLog.ERROR, this, se.getMessage() );
		}
		
		
		if( ServerInfoCache.getInstance().getError() != null ){
			request.setAttribute(StringDecoder.decode( ""), "" + ServerInfoCache.getInstance().getError());
		}
		else {
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		}

		
		dispatcher.redirect( StringDecoder.decode( ""), request, response );
	}
	
	
		
	
	@Override
	public boolean process() {
		super.process();
		
		dispatchConfig();

		return true;
	}
	

	protected void dispatchConfig() {
		String cmd = request.getParameter( StringDecoder.decode( ""));
		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		if( cmd != null && cmd.equals( StringDecoder.decode( ""))) {
			applyConfig();
		}
		else {
			// forward back to the user
			request.setAttribute( StringDecoder.decode( ""), BrandingSettings.getInstance().getDataDir().getAbsolutePath());
			forward( StringDecoder.decode( ""));
		}
	}

	

}
