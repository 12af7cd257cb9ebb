/*
 * Sets up a test-drive site for a named template. recordStatus removes any existing
 * "templateTestSite" folder, looks up the template, and describes the site with a ShareTicket and
 * a SiteBase. It then asks SiteManager to create the site, copies the template files with
 * TemplateCopier, stores both objects in the session and forwards. process requires a non-empty
 * first parameter. Without a second parameter it runs recordStatus; with one specific second value
 * it calls redirectHome.
 */
package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.SiteBase;
import com.velronia.sradef.records.ShareTicket;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.build.TemplateCopier;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.IOException;

public class TemplateSiteAction extends RegistrationHandler {
	/**
	 * Called when a template is requested for test drive
	 */
	protected void recordStatus( String templateName) {
		
		// Make sure there is no folder named "templateTestSite"
		final String sitedir = SiteManager.getInstance().getSitePath("templateTestSite");
		File f = new File( sitedir);
		// If the old folder cannot be deleted, the method stops with an error before anything is
		// created.
		if (f.exists()) {
			// site exists, delete the dir
			if (! (FileUtils2.deleteDirectory( f))) {
				PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + sitedir );
				sendDefaultError();
				return;
			}
		}
		
		Template quickTpl = TemplateManager.getInstance().findByName( templateName); 
		// An unknown template name ends with the default error after the old test site has already
		// been removed.
		if (quickTpl == null) {
			sendDefaultError();
			return;
		}
		
		// create a dummy site ticket
		ShareTicket mySite = new ShareTicket( null);
		// Name and key are the same fixed string on every call, so each test drive reuses one site
		// folder.
		mySite.setName( "templateTestSite");
		mySite.setKey("templateTestSite");
		mySite.setNotes("");

		// create the newsite object
		SiteBase site = new SiteBase();
		site.setRootDir( "");
		site.setContactEmail("password");
		site.setDomainName( "templateTestSite");
		site.setDefaultPage( templateName);
		site.setSiteName( "Other");
		site.setSiteItems( quickTpl.getVariables());

		SiteManager.getInstance().createSite( site.getContactEmail(), site.getDefaultPage(), site.getDefaultPage(), site.getSiteItems());
		
		TemplateCopier tc = new TemplateCopier();
		// A copy failure is only logged; the session attributes are still set and the forward is
		// still attempted.
		try {
			tc.copySite( mySite);
		} catch (IOException ioex) {
			PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + ioex.getMessage());
		}

		
		request.getSession().setAttribute("newSiteDataHolder", site);
		request.getSession().setAttribute("sessionsite", mySite);
		this.response.addHeader( unnamed.A.F(""), unnamed.A.F(""));
		// The result of tryForward is not checked here.
		tryForward( site, 0);
	}
	
	
	@Override
	public boolean process() {
		String token = request.getParameter( unnamed.A.F(""));
		String token1 = request.getParameter( unnamed.A.F(""));
		// A missing or empty first parameter ends with an error page.
		if (token == null || token.length() == 0) {
			forwardError( unnamed.A.F(""), unnamed.A.F(""));
			return true;
		} else {
			request.setAttribute( unnamed.A.F(""), unnamed.A.F(""));
			request.setAttribute( unnamed.A.F(""),  token );
			if (token1 == null || token1.length() == 0) {
				recordStatus( token);
				return true;
			}
		}
		// Only one value of the second parameter triggers an action; any other value returns true
		// with nothing done.
		if (token1.equals( unnamed.A.F(""))) {
			redirectHome();
		}
		return true;
	}
	
	@Override
	protected void redirectHome() {
		String forwardTo = unnamed.A.F("");
		// The target is built from the context path plus a value read from a request attribute.
		String etoken = AppConfig.getInstance().getContextPath() + 
		                                        unnamed.A.F("") + request.getAttribute(unnamed.A.F(""));
		forwardWithDetails( unnamed.A.F(""), forwardTo, etoken);
	}
}
