/*
 * Handles the steps of building a site from a template, dispatching on a request parameter to the
 * default page, an upload, finishing the registration, or a template test drive.
 * finishRegistration builds a SiteBase from request parameters and the current site directory, and
 * calls notifyUser to delete the files named in a list file. It then looks up the chosen template,
 * asks SiteManager to create the site, stores the site data and template in the session, and
 * forwards through tryForward.
 */
package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.model.SiteBase;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class ReportPageAction extends NewSiteAction {
	protected void showDefaultPage() {
		forward( unnamed.A.F(""));
	}

	@Override
	public boolean process() {
		// When validateRegistration returns true, processing ends before any session attribute or
		// header is set.
		if (validateRegistration()) {
			return true;
		}
		request.getSession().setAttribute( "", unnamed.A.F(""));
		
		response.setHeader( unnamed.A.F(""), unnamed.A.F(""));
		
		String token = request.getParameter( unnamed.A.F(""));
		// A missing or empty token shows the default page. Unmatched values do nothing, and the
		// method always returns true.
		if (token == null || token.equals( "")) {
			// first access
			showDefaultPage();
		} else if ( token.equals( unnamed.A.F("")) || token.equals( unnamed.A.F("")) ) {
			request.setAttribute( unnamed.A.F(""),  getUserState().getBasePath() );
			processUpload( null);
		} else if ( token.equals( unnamed.A.F(""))) {
			finishRegistration();
		} else if ( token.equals( unnamed.A.F(""))) {
			recordStatus( unnamed.A.F(""));
		}
		return true;
	}
	

	/**
	 * Deletes every file named in the list file of the user's directory.
	 */
	protected void notifyUser() {
		// path is the site directory for the request's site root; the StringBuilder only converts
		// it to a String.
		String path = new StringBuilder().append( SiteManager.getInstance().getSiteDirectory( SiteManager.getInstance().getSiteRoot( request))).toString();
		File f = new File( path + "");
		if (!f.exists()) {
			return;
		}
		try {
			FileReader fr = new FileReader( f);
			LineNumberReader lr = new LineNumberReader( fr);
			String line = null;
			// Each line is taken as a file name relative to path; the result of delete is ignored.
			while ((line = lr.readLine()) != null) {
				// delete each file named in the list
				File template = new File( path + "" + line);
				template.delete();
			}
			lr.close();
		} catch (IOException ioe) {
			PerfLog.log2( PerfLog.ERROR, this, ioe.getMessage(), ioe);
		}
	}
	
	protected void finishRegistration() {
		SiteBase qd = new SiteBase();
		String value = request.getParameter(unnamed.A.F(""));
		// Only the presence of this parameter is checked; its value is not used afterwards.
		if (value == null) {
			forwardError( unnamed.A.F(""), unnamed.A.F(""));
			return;
		}
		String sitedir = SiteManager.getInstance().getSiteDirectory( SiteManager.getInstance().getSiteRoot( request));

		qd.setDefaultPage( request.getParameter(unnamed.A.F("")));
		qd.setDomainName(sitedir);
		qd.setSiteName( SiteManager.getInstance().getCurrentSite( request).getName());
		// Runs before the template lookup, so the listed files are deleted even when the lookup
		// fails.
		notifyUser();
		Template tplInfo = TemplateManager.getInstance().findByName( qd.getDefaultPage());
		if (tplInfo == null) {
			sendDefaultError();
			return;
		}
		qd.setSiteItems( tplInfo.getVariables());
		SiteManager.getInstance().createSite( qd.getContactEmail(), qd.getDefaultPage(), qd.getDefaultPage(), qd.getSiteItems());
		request.getSession().setAttribute("", qd);
		request.getSession().setAttribute("", tplInfo);
		request.setAttribute( unnamed.A.F(""), getUserState().getBasePath());
		// When tryForward fails, a new Throwable is logged to record the stack trace, and the
		// default error page is sent.
		if (tryForward( qd, 0)) {
			// if successful, then forwarded to the page and all good.
			// otherwise, log error
		} else {
			PerfLog.log2( PerfLog.ERROR, this, unnamed.A.F(""), new Throwable());
			sendDefaultError();
		}
	}

}
