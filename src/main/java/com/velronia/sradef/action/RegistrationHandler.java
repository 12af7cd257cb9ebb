/*
 * Runs a multi-step site sign-up through one servlet, with process() choosing a step from a
 * command request parameter. The steps show the form, validate the name, email and password,
 * register (build) the site, or activate it. Validation puts a SiteBase in the session, and
 * register, activate, loadProperties and saveProperties read it back from there, so validation has
 * to succeed first. Register creates the ticket, login and config records, builds the site from
 * the chosen template and forwards to the first edit page. Activate saves the submitted item
 * values to a properties file, then forwards to the next edit page or finishes registration with
 * content records, status entries and a confirmation email.
 */
package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.sradef.api.ConnectionConfigurer;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.build.TemplateCopier;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.SiteBase;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.plugin.ListenerRegistry;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.records.LoginSession;
import com.velronia.sradef.records.ShareTicket;
import com.velronia.sradef.records.TimestampedRecord;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.template.TemplateTag;
import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class RegistrationHandler extends PagedListPage {
	
	public static final String EMPTY_VALUE = ""; //$NON-NLS-1$
	
	/**
	 * Forwards to a fixed page; activate calls it both when the domain name equals EMPTY_VALUE and
	 * after the share ticket is saved.
	 */
	protected void redirectHome(){
		forward(StringDecoder.decode(""));
	}
	
	/**
	 * Builds the path of the file holding the saved site parameters.
	 */
	protected String resolvePath(String sRootDir) {
		// Joins the site directory that SiteManager resolves from the given name with a fixed file
		// name; loadProperties and saveProperties both use this path, so they read and write the
		// same file.
		StringBuffer sb = new StringBuffer("");
		sb.append(SiteManager.getInstance().getSitePath(sRootDir));
		sb.append(FileUtils2.FILE_SEPARATOR);
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	/**
	 * Saves the submitted values into the site items before exporting, so the export sees them;
	 * the command is handed back so activate can pick the next phase.
	 */
	protected String applyParameters( SiteBase site ){
		String sCommand = collectParameters( site );
		SiteManager.getInstance().exportSite(site, false);
		return sCommand ;
	}
	
	
	/**
	 * Forwards to the first edit page, starting at the given phase, for which the site has items.
	 */
	protected boolean tryForward(SiteBase site , int iPhase) {
		// Refills the session site's item hrefs from the saved file first, so the edit page shows
		// previously stored values.
		loadProperties();

		// The phase works as a lower bound: each branch accepts its own phase and every lower one,
		// so phase 0 tries all three item types in order, phase 1 skips the first and phase 2
		// tries only the last. For example, with phase 1, no items of the second type and some of
		// the third, the third branch forwards.
		if( iPhase == 0 && site.countItemsOfType("") > 0 ){
			request.setAttribute(StringDecoder.decode(""), EMPTY_VALUE);
			request.setAttribute(StringDecoder.decode(""), site.getSiteItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return true;

		}else if( iPhase <= 1 && site.countItemsOfType("") > 0 ){
			request.setAttribute(StringDecoder.decode(""), EMPTY_VALUE);
			request.setAttribute(StringDecoder.decode(""), site.getSiteItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return true;

		}else if( iPhase <= 2 && site.countItemsOfType("") > 0 ){
			request.setAttribute(StringDecoder.decode(""), EMPTY_VALUE);
			request.setAttribute(StringDecoder.decode(""), site.getSiteItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return true;
		}
		
		// None of the tried item types is present, so nothing was forwarded and the caller decides
		// what to do next.
		return false ;
	}

	@Override
	public boolean process() {

		// The command parameter selects the step; when it is missing, the registration form is
		// shown.
		String sCommand = request.getParameter( StringDecoder.decode("") );
		
		if( sCommand == null || sCommand == EMPTY_VALUE ){
			showForm();
			return true ;
		}
		
		// The first command validates the input: a failure re-renders the form with the attributes
		// that validateRegistration set, and success sets a status and shows the listing.
		if( sCommand.equals("")){
			if( validateRegistration() == false ){
				showForm();
				return true ;
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showListing(null);

		}else if(sCommand.equals(StringDecoder.decode(""))){
			register(); 

		}else if(sCommand.equals(StringDecoder.decode(""))){
			activate();

		}else if(sCommand.equals(StringDecoder.decode(""))){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showListing(null);
		}
		
		// Returns true for every command, including one that matches no branch and so forwards
		// nowhere here.
		return true ;
	}
	
	/**
	 * Runs schema set-up through a ConnectionConfigurer kept in the session, keyed by the site's
	 * domain name. If either session object is missing it does nothing, and any failure is only
	 * logged, so finishRegistration still completes.
	 */
	private void notifyUser(){
		try {
			ConnectionConfigurer cnf = ( ConnectionConfigurer )request.getSession().getAttribute("");
			SiteBase site = ( SiteBase )request.getSession().getAttribute("");
			
			if( cnf == null || site == null ){
				return;
			}
			
			Properties p = new Properties();
			p.put( StringDecoder.decode(""), site.getDomainName());						
			cnf.initSchema(connection, request, p);
			
		} catch (Exception e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
	}
	
	protected boolean validateRegistration(){
	
		ShareTicket oShareTicket = new ShareTicket( connection );

		// Each failed check adds its message to one buffer instead of stopping, so the user sees
		// every problem at once.
		boolean bValid = true ;
		String	sLoginName = request.getParameter(StringDecoder.decode(""));
		String	sContactEmail = request.getParameter(StringDecoder.decode(""));
		String	sPassword = request.getParameter("");
		StringBuffer sbError = new StringBuffer();

		sbError.append(StringDecoder.decode(""));

		// A name that fails the file-name check is blanked so it is not echoed back, and it then
		// skips the reserved-name test below.
		if( !FileUtils2.isValidName(sLoginName)){
			sbError.append(StringDecoder.decode(""));
			sLoginName = EMPTY_VALUE ;
			bValid = false ;
		}
		
		// Lower-casing happens before the reserved-name and existing-ticket checks, so both use
		// the lower-case form, as does the domain name stored later.
		sLoginName = sLoginName.toLowerCase();
		if( bValid == true ){
			// Three fixed names are refused whatever their case.
			if( sLoginName.equalsIgnoreCase(StringDecoder.decode("")) ||
					sLoginName.equalsIgnoreCase(StringDecoder.decode("")) ||
					sLoginName.equalsIgnoreCase(StringDecoder.decode(""))){
				sbError.append(StringDecoder.decode(""));
				sLoginName = EMPTY_VALUE ;
				bValid = false ;
			}			
		}
		if( sContactEmail == null || !AddressUtils.isValidEmail(sContactEmail) ){
			sbError.append(StringDecoder.decode(""));
			sContactEmail = EMPTY_VALUE ;
			bValid = false ;
		}
		// The password must be 4 to 20 characters long inclusive; 3 or 21 characters fail, and the
		// field is cleared before it is sent back.
		if( sPassword == null || sPassword.length() < 4 || sPassword.length() > 20 ){
			sbError.append(StringDecoder.decode(""));
			sPassword = EMPTY_VALUE ;
			bValid = false ;
		}
		
		try {
			// Ensure that the site name is not taken yet
			if (( bValid ) && ( oShareTicket.load(sLoginName) )){
				if (oShareTicket.getStatus().equals(EMPTY_VALUE)){
					oShareTicket.refreshRecord();
				}else{
					// Site already registered
					sbError.append(StringDecoder.decode(""));
					bValid = false ;
				}
			}
		} catch (SQLException e) {
			// A database failure ends validation with its own message and skips echoing the input
			// fields back.
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
			
			request.setAttribute("",
					StringDecoder.decode(""));

			return false ;
		}
		sbError.append(StringDecoder.decode(""));

		// The email is stored in the root-dir field, the password in the contact-email field and
		// the login name as the domain name; register reads the email and password back from these
		// same fields for the login record.
		if( bValid ){
			SiteBase site = new SiteBase();
			site.setRootDir( sContactEmail );
			site.setContactEmail( sPassword );
			site.setDomainName( sLoginName );
			site.setSiteName( request.getParameter(StringDecoder.decode("")) == null ? EMPTY_VALUE : request.getParameter(StringDecoder.decode("")));
			request.getSession().setAttribute("", site );

		}else{
			// Reset values of input elements
			request.setAttribute(StringDecoder.decode(""), sLoginName);
			request.setAttribute(StringDecoder.decode(""), sContactEmail);
			request.setAttribute("", sPassword);
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? EMPTY_VALUE : request.getParameter(StringDecoder.decode("")));

			// All errors go into one attribute, wrapped in the fixed text appended before and
			// after the checks.
			request.setAttribute("", sbError.toString() );
			
		}
		
		return bValid ;
	}
	
	private void finishRegistration(){
		// For each site item of the matching kind that has non-blank display text and no excluded
		// prefix, a content record is inserted; status entries, mapping removal, email and schema
		// set-up follow.
		SiteBase site = null ;

		if( (site = ( SiteBase )request.getSession().getAttribute("")) == null ){
			return;
		}
		
		// Stops when the domain name equals EMPTY_VALUE, the same test activate makes before going
		// home.
		if( site.getDomainName().equals(EMPTY_VALUE) ){
			return ;
		}
		
		List items = site.getSiteItems();
		// The center body is read once and reused for every inserted record.
		String sBody = SiteManager.getInstance().readCenterBody(site.getDomainName());
		
		for( int i = 0 ; i < items.size() ; i++ ){
			
			TemplateTag m = ( TemplateTag )items.get(i) ;
			// Only items whose kind equals EMPTY_VALUE are considered.
			if( m.getKind().equals(EMPTY_VALUE) == false ){
				continue ;
			}
			
			String sHref = m.getDisplayText();
			
			// Blank display text is logged along with the item and skipped rather than inserted.
			if( sHref == null || sHref.trim().length() == 0 ){
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+m.toString()+StringDecoder.decode("") );
				continue ;
			}
			
			// Skip entries whose text starts with one of the excluded prefixes
			if (sHref.startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode("")) ||
				sHref.toLowerCase().startsWith(StringDecoder.decode(""))
				) {
				continue;
			}
			
			// The record key is built from fixed text, the domain name and the item value, and the
			// display text is passed as the link.
			ContentEditServlet.insertRecord(
					connection,
					site.getDomainName(), 
					new StringBuilder(StringDecoder.decode("")).append(site.getDomainName()).append(StringDecoder.decode("")).append(m.getValue()).toString(),
					EMPTY_VALUE,
					EMPTY_VALUE,
					sBody,
					StringDecoder.decode(""),
					sHref,
					0
			);
		}
		
		// Status rows are written only after every item is processed; mapping removal, the email
		// and schema set-up follow in that order.
		recordStatus(site.getDomainName());

		CustomMappingRegistry.getInstance().dispatchRemove(site.getDomainName());
		sendConfirmationEmail( site );
		notifyUser();
	}
	
	private void recordEntry( 
			String nature,
			String siteName
	){
		// Inserts one record parsed from the given text, with owner -1 and details set to
		// EMPTY_VALUE; a failed insert is logged, not rethrown, so recordStatus still writes its
		// other entries.
		DbRecord oData = new DbRecord( connection );
		oData.parse(nature);
		oData.setSiteName(siteName);
		oData.setOwnerId(new Integer(-1) );
		oData.setDetails(EMPTY_VALUE);
		try {
			oData.insert() ;
		} catch (SQLException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
	}
	
	protected void activate(){
		
		// Uses the site that validateRegistration put in the session; applyParameters saves the
		// submitted values and returns the command that picks the next phase.
		SiteBase site = ( SiteBase )request.getSession().getAttribute("");
		
		String sCommand = applyParameters( site ); 
		
		boolean bForwarded = false ;
		
		// One command resumes at phase 1 and another at phase 2; because tryForward treats the
		// phase as a lower bound, a later phase never returns to an earlier page.
		if( sCommand.equals("")){
			if( tryForward(site, 1) == true ){
				bForwarded = true ;
			}

		}else{
			if( sCommand.equals("")){
				if( tryForward(site, 2) == true ){
					bForwarded = true ;
				}
			}
		}

		// No edit page is left: a site whose domain name equals EMPTY_VALUE just goes home.
		if( bForwarded == false && site.getDomainName().equals(EMPTY_VALUE) ){
			redirectHome();
			return ;
		}
		
		// Otherwise the summary attributes are set, the ticket status is saved and the user is
		// sent home; finishRegistration runs only after that forward call returns.
		if( bForwarded == false ){
			request.setAttribute(StringDecoder.decode(""),		site.getSiteItems());
			request.setAttribute(StringDecoder.decode(""),		site.buildServerUrl(request));
			request.setAttribute(StringDecoder.decode(""),		site.getRootDir());
			
			ShareTicket oShareTicket = new ShareTicket( connection );
			try {
				// The status is updated only if the ticket loads; a database error is logged and
				// activation carries on.
				if( oShareTicket.load( site.getDomainName() ) ){
					oShareTicket.setStatus(EMPTY_VALUE);
					oShareTicket.save();
				}
				
			} catch (SQLException e) {
				PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
			}
			
			redirectHome();

			finishRegistration();
		}
	}
	
	/**
	 * Sets the form's status attribute before forwarding to the form page.
	 */
	private void showForm(){
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));

		forward(StringDecoder.decode(""));
	}
	
	/**
	 * Loads the saved site parameters into the site items.
	 */
	protected void loadProperties(){
		// saveProperties writes each item's tooltip keyed by the item value, and this reads those
		// values back into the hrefs; if the file is missing, the items are left as they are.
		SiteBase site = ( SiteBase )request.getSession().getAttribute("");
		List items = site.getSiteItems();
		
		String sSiteName = site.getDomainName();
		
		File oFile = new File(resolvePath(sSiteName));
		if( !oFile.exists() ){
			return ;
		}
		
		Properties prp = new Properties();
		FileReader oReader = null ;
		try{
			oReader = new FileReader(oFile);
			prp.load(oReader);
			oReader.close();

		}catch( IOException e ){
			// A read failure is logged and returns before any item is changed.
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
			return ;
		}
		
		for( int i = 0 ; i < items.size() ; i++ ){
			TemplateTag oNote = ( TemplateTag )items.get(i);
			// Only saved values of at least one character replace an item's href.
			String sHref = prp.getProperty( oNote.getValue(), EMPTY_VALUE );
			if (sHref != null && sHref.length() > 0) {
				( ( TemplateTag )items.get(i) ).setHref(sHref);
			}
		}
	}
	
	/** 
	 * This is where the site gets built
	 */
	private void register(){
		// Needs the site that validation put in the session; without it, or without the
		// default-page parameter, it forwards to an error page and stops.
		SiteBase site = null ;

		if( (site = ( SiteBase )request.getSession().getAttribute("")) == null ){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		if ( request.getParameter(StringDecoder.decode("")) == null ){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		site.setDefaultPage(request.getParameter(StringDecoder.decode("")));
		// The chosen default page must name a known template.
		if (TemplateManager.getInstance().findByName(site.getDefaultPage()) == null) {
			sendDefaultError();
			return;
		}

		// An existing ticket for the domain is reused; a lookup error is logged and treated as no
		// ticket, so a new one is created.
		boolean bExists = false ;
		ShareTicket oShareTicket = new ShareTicket( connection );
		try {
			if( oShareTicket.load( site.getDomainName() ) == false ){
				bExists = false ;
				
			}else{
				bExists = true ;
			}	
		} catch (SQLException e1) {
			PerfLog.log2( PerfLog.ERROR, this, e1.getMessage(), e1 );
		}
		
		if ( bExists == false){
			// A new ticket starts disabled with status EMPTY_VALUE, which validateRegistration
			// later accepts for the same name instead of reporting it taken.
			oShareTicket.setCreated(new Timestamp( System.currentTimeMillis() ));
			oShareTicket.setEnabled(false);
			oShareTicket.setLoginName(site.getDomainName());
			oShareTicket.setDomainName(site.getDomainName());
			oShareTicket.setSiteName(site.getSiteName());
			oShareTicket.setStatus(EMPTY_VALUE);
			oShareTicket.setExpires(new Timestamp(System.currentTimeMillis() + 2592000000L));	// Expires in 30 days

			try {
				// Listeners are notified before the insert, and again with false after the login
				// and config records are saved; a listener error is only logged.
				ListenerRegistry.getInstance().fireAccess( 
						oShareTicket.getId(), 
						true,
						connection, request
				);
			} catch (SQLException e) {
				PerfLog.log3(PerfLog.ERROR,  this, e.getMessage() );
			}
			
			// A failed insert stops registration with the default error before any site files are
			// created.
			if( oShareTicket.insert() == false ){
				PerfLog.log3(PerfLog.ERROR,  this, StringDecoder.decode(""));
				sendDefaultError();
				return ;
			}
		}
		
		// The site items are replaced by the chosen template's variables before the site is
		// created from them.
		site.setSiteItems( 
			TemplateManager.getInstance().findByName(site.getDefaultPage()).getVariables() 
		);
		
		SiteManager.getInstance().createSite(
				site.getDomainName(),
				site.getSiteName(),
				site.getDefaultPage(),
				site.getSiteItems()
		);
			
		// The template copy is keyed by the ticket; an I/O failure is only logged and registration
		// continues.
		TemplateCopier tc = new TemplateCopier();
		try {
			tc.copySite( oShareTicket);
		} catch (IOException e1) {
			PerfLog.log3(PerfLog.ERROR,  this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}	

		// Login and config records are created only for a new ticket, so registering an existing
		// name again keeps its existing login.
		if( bExists == false ){
			LoginSession oLoginSession = new LoginSession( connection );
			oLoginSession.setLevel(Integer.valueOf(6));
			oLoginSession.setCreated(new Timestamp(System.currentTimeMillis() ));
			oLoginSession.setEmail(site.getRootDir());
			oLoginSession.setPassword(site.getContactEmail());
			oLoginSession.setSiteId(oShareTicket.getId());

			if( oLoginSession.save() == false ){
				PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode(""));
				sendDefaultError();
				return ;
			}

			// The same record is used for both settings
			TimestampedRecord oConfig = new TimestampedRecord( connection );
			oConfig.setSiteId(oShareTicket.getId());
			oConfig.setValue(new StringBuilder(String.valueOf(oShareTicket.getId())).append(StringDecoder.decode("")).toString());
			oConfig.save();
			
			oConfig.setSiteId( oShareTicket.getId() );
			oConfig.setValue(new StringBuilder(StringDecoder.decode("")).append(oShareTicket.getId()).append(StringDecoder.decode("")).toString());
			oConfig.save();
			
			try {
				ListenerRegistry.getInstance().fireAccess( 
						oShareTicket.getId(), 
						false,
						connection, request
				);
			} catch (SQLException e) {
				PerfLog.log3(PerfLog.ERROR,  this, e.getMessage() );
			}
			
		}

		// The ticket goes into the session for later steps, then the first edit page is tried from
		// phase 0; if the template has none of the three item types, an error is logged with a
		// stack trace and the default error is sent.
		request.getSession().setAttribute("", oShareTicket );
		
		if( tryForward(site, 0)){
			return;
		}

		PerfLog.log2( PerfLog.ERROR, this, StringDecoder.decode(""), new Throwable());
		sendDefaultError();

	}

	private void sendConfirmationEmail( SiteBase site ){

		// Builds the body from a template file under the install directory and replaces its tokens
		// with the domain name, items, server URL and root dir. The message is sent to the
		// root-dir value, which validateRegistration filled with the contact email, and read or
		// send failures are only logged.
		String sSubject = new StringBuilder(StringDecoder.decode("")).append(site.getDomainName()).toString();
		try{
			String sBody = FileUtils2.readFile(new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getInstallDir())).append(StringDecoder.decode("")).toString()));

			Hashtable propTable = new Hashtable(11);
			propTable.put(StringDecoder.decode(""), site.getDomainName());
			propTable.put(StringDecoder.decode(""), site.getSiteItems() );
			propTable.put(StringDecoder.decode(""), site.buildServerUrl(request) );
			propTable.put(StringDecoder.decode(""), site.getRootDir() );
			sBody = FileUtils2.replaceTokens(sBody, propTable,StringDecoder.decode(""));
			
			AddressUtils email = buildMailSettings() ;
			email.setSender(StringDecoder.decode(""));
			email.setSenderName(StringDecoder.decode(""));
			
			email.send( 
					site.getRootDir(),
					EMPTY_VALUE,
					EMPTY_VALUE,
					sSubject,
					sBody,
					true
			);
			
		} catch (IOException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		} catch (CodedException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
	}

	private void recordStatus( String siteName ){
		// Writes three fixed entries for the site in order; recordEntry logs each failed insert on
		// its own.
		recordEntry( StringDecoder.decode(""),  siteName);
		recordEntry( StringDecoder.decode(""), siteName);
		recordEntry( StringDecoder.decode(""), siteName);
	}
	

	@Override
	protected void resetStatus(){		
		// Overrides the parent's reset by setting a fixed status attribute.
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
	}

	/**
	 * Copies the request parameters into the matching site items and saves them.
	 */
	protected String collectParameters( SiteBase site ){

		// The command is read before the loop, which also visits it along with every other
		// parameter name.
		String sCommand = request.getParameter(StringDecoder.decode(""));

		Enumeration eNames = request.getParameterNames();
		while( eNames.hasMoreElements() ){
			String sName = ( String )eNames.nextElement(); 
			String sVal = request.getParameter(sName);
			TemplateTag oNote ;
			
			// Only names that match a site item are kept, in that item's tooltip; other parameters
			// are ignored.
			if( ( oNote = site.findSiteItem(sName)) != null ){
				oNote.setTooltip(sVal);
			}
		}
		// Saving here writes every item to the file that loadProperties reads, so the values carry
		// over to the next phase.
		saveProperties();
		
		return sCommand ;
	}
	
	
	protected void saveProperties(){
		// Writes each item's tooltip, keyed by its value, to the path from resolvePath with a
		// timestamped header; an I/O failure is only logged.
		SiteBase site = ( SiteBase )request.getSession().getAttribute("");
		List items = site.getSiteItems();
		
		String sSiteName = site.getDomainName();
		String sSaveAs = resolvePath(sSiteName);
		Properties prp = new Properties();
		for( int i = 0 ; i < items.size() ; i++ ){
			// Items that share a value overwrite each other in the properties, so the last one
			// wins.
			prp.put( ( ( TemplateTag ) items.get(i)).getValue(),  ( ( TemplateTag )items.get(i)).getTooltip() );
		}
		FileWriter oEme = null ;
		try{
			oEme = new FileWriter(sSaveAs);
			prp.store(oEme, new StringBuilder(StringDecoder.decode("")).append(FileUtils2.formatTime(System.currentTimeMillis())).toString());
			oEme.close();
		}catch( IOException e ){
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
	}
}
