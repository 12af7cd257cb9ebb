/*
 * Prepares a page by first clearing temporary attributes when the request belongs to another site.
 * It then sets an attribute whose value depends on context mode and privilege bit 0x200, and sets
 * a flash message. Finally it exposes the enabled custom mapping entries and forwards.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.RequestAttributes;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

public class ProductInfoAction extends BaseServlet {
	
	/**
	 * The enabled entries from the CustomMappingRegistry go into one request attribute for the
	 * forwarded view.
	 */
	private void setProductInfo () {
		request.setAttribute (StringDecoder.decode (""), CustomMappingRegistry.getInstance ().getEnabledEntries ());
	}
	
	@Override
	public boolean process() {
		
		// Clearing happens before any new attributes are set, so values left from another site
		// cannot mix with this request's.
		if ( ! SiteManager.getInstance ().isSameSite (request, connection)) 
			ContentIncluder.clearTempAttributes (request);
		
		// Privilege bit 0x200 decides which value is set
		if (AppConfig.getInstance ().isContextEnabled () && (dispatcher.getPrivileges () & 0x200) == 512)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		else
			request.setAttribute (StringDecoder.decode (""), "");
		
		RequestAttributes.setFlashMessage (request, StringDecoder.decode (""));
		
		setProductInfo ();
		
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		
		// The forward comes last, after every attribute has been set.
		forward (StringDecoder.decode (""));
		return true;
	}
}
