/*
 * Shows and saves one page record for the current site. process reads a page name and an action
 * parameter. With no action it calls loadTemplate, which finds the record by page name and site
 * root, stores its fields and a list of names as request attributes, and forwards to a view. With
 * the matching action it calls saveTemplate, which overwrites the record's name, description and
 * body from the form, updates it and redirects. Both paths forward an error when the page name is
 * missing or no record is found.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.records.NameQuery;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

import java.sql.SQLException;
import java.util.List;

public class TemplateEditAction extends BaseServlet {

	/**
	 * Builds one string from every name NameQuery returns for the site root, writing each non-null
	 * name twice between decoded fragments, and stores it as a request attribute; with a null or
	 * empty result no attribute is set at all.
	 */
	private void setListAttribute( String currentValue ) {
		
		String tenantId = SiteManager.getInstance().getSiteRoot( request );

		List templates = new NameQuery( connection ).queryNames( tenantId );
		if ( templates == null || templates.size() == 0 ) {
			return;
		}
		
		StringBuffer list = new StringBuffer(512);
		list.append( StringDecoder.decode("") );
		for ( int i = 0; i < templates.size(); i++ ) {
			
			// Skipping nulls keeps the text "null" out of the string, since appending a null
			// String writes those four letters.
			if ( templates.get( i ) == null )
				continue;
			
			list.append( new StringBuilder ( StringDecoder.decode("")).append( (String) templates.get( i ) ).append( StringDecoder.decode("") ).append( (String) templates.get( i ) ).append( StringDecoder.decode("") ).toString() );
		}
		
		request.setAttribute( StringDecoder.decode(""), list.toString() );
	}

	@Override
	public boolean process() {

		String pageName = request.getParameter( "" );
		String action = request.getParameter( StringDecoder.decode("") );
		// Any other action value matches neither branch, so nothing is forwarded or redirected.
		if ( action == null ) { 
			loadTemplate( pageName );
		} else if ( action.equals( StringDecoder.decode("") ) == true ) {
			saveTemplate ( pageName );
		}
		
		return true;
	}
	
	private void loadTemplate( String pageName ) {
		
		if ( pageName == null ) {
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		String tenantId = SiteManager.getInstance().getSiteRoot( request );
		// Load page with the correct tenant
		ReportRecord rr = new ContentIncluder().findPage( connection, pageName, tenantId );
		if ( rr == null ) {
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// Build the selection list
		setListAttribute( rr.getGroup() );
		
		request.setAttribute( StringDecoder.decode(""), rr.getName() );
		request.setAttribute( StringDecoder.decode(""), rr.getBody() );
		request.setAttribute( StringDecoder.decode(""), rr.getDescription() );
		request.setAttribute( StringDecoder.decode(""), rr.getGroup() );
		
		forward( StringDecoder.decode("") );
	}
	
	private void saveTemplate( String pageName ) {
		
		if ( pageName == null ) {
			forwardError( StringDecoder.decode(""), StringDecoder.decode("") );
			return;
		}
		
		// Load the page
		String tenantId = SiteManager.getInstance().getSiteRoot( request );
		ReportRecord rr = new ContentIncluder().findPage( connection, pageName, tenantId );
		if ( rr == null ) {
			forwardError( StringDecoder.decode(""), StringDecoder.decode("") );
			return;
		}
		
		// Gather the form data
		String name = request.getParameter( StringDecoder.decode("") );
		String description = request.getParameter( StringDecoder.decode("") );
		String body = request.getParameter( StringDecoder.decode("") );
		
		// Form fields absent from the request reach the setters as null.
		rr.setName( name );
		rr.setDescription( description );
		rr.setBody( body );
		
		// The redirect is sent only after update succeeds; on SQLException the error is logged and
		// the default error is sent instead.
		try {
			rr.update();
			request.setAttribute( StringDecoder.decode(""), pageName );
			dispatcher.redirect( StringDecoder.decode(""), request, response );
		} catch ( SQLException e ) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
			sendDefaultError();
		}
	}
}
