/*
 * Administers the cache folders held in ItemRegistry, the status entries inside each folder, the
 * users kept in UserManager, the recycle bin and several SettingsStore values. process() does the
 * base processing, puts default result and table values in place, and carries a session id from
 * the request into the session or from the session back into the request. It then reads the
 * license level, adds default folders when the registry is empty, and sends the request to one
 * private handler chosen by a single request parameter. Most handlers change a registry or
 * settings singleton, save it, and end on a view through forwardHome, showSettings or forward.
 * Several handlers take the license level, and below level 3 they forward to a fixed view instead
 * of building the folder or recycle-bin lists.
 */
package com.velronia.wefmanager.web2;

import com.velronia.auth.twofactor.HandlerRegistry;
import com.velronia.auth.twofactor.VerificationEntry;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.util.FolderStats;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.LoginHandler2;
import com.velronia.sradef.build.Resolver;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.wefmanager.branding.FileRow;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.cache.DirectoryRemover;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.StatusFlags;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.recyclebin.RecycleItem;
import com.velronia.wefmanager.recyclebin.SortOrder;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Handlers use the request, response and helpers such as setResult, setTable and forward that come
 * from ActionBase. Each process call handles one request.
 */
public class ManagerServlet extends ActionBase {
	
	private static final String INTERNAL_TEXT = "";

	public static final String DEFAULT_TEXT = "";

	public static final String LABEL_TEXT = "";

	public static final byte MODE_MULTI = (byte)3;
	
	public static final byte MODE_SINGLE = (byte)1;

	public static final byte MODE_DUAL = (byte)2;
	
	/**
	 * Removes one status entry from a folder's entry list and saves the registry. A failure
	 * anywhere in the try block ends in the default error instead of the home view. That covers an
	 * unknown folder key, a missing index, a non-numeric index or an out-of-range index.
	 */
	private void deleteEntry(){
		
		String folderKey = request.getParameter(StringDecoder.decode(""));
		String fileName = request.getParameter(StringDecoder.decode(""));
		
		try{
			
			// Because Integer.parseInt yields an int, this call is List.remove(int), so the entry
			// is removed by position and not by value. For example, "2" removes the third entry.
			ItemRegistry.getInstance().findFolder(folderKey).getEntries().remove(Integer.parseInt(fileName));
			
			ItemRegistry.getInstance().save();

			forwardHome();
			
		} catch (Exception e){
			
			sendDefaultError();
			
		}
		
	}

	/**
	 * With save true this tries a client redirect. If sendRedirect throws IOException, the error
	 * is logged and control falls through to the forward below, so a view is still shown. With
	 * save false the folder list is placed in a request attribute and the request is forwarded on
	 * the server.
	 */
	private void redirectHome(boolean save){

		if( save ){

			try {
				
				response.sendRedirect(StringDecoder.decode(""));
				// Returning here stops the forward below from running once the redirect has been
				// sent.
				return;
				
			} catch (IOException ioe) {
				String msg = StringDecoder.decode("");
				PerfLog.log(PerfLog.ERROR, this, msg );
			}
						
		} 
		
		// Add the folders to the request
		request.setAttribute("", ItemRegistry.getInstance().getFolders());

		// Request attributes that callers set before this point reach the view only on this
		// forward path, because a redirect starts a new request.
		forward(StringDecoder.decode(""));
		
	}

	/**
	 * Refreshes the size of a folder and shows the settings.
	 */
	private void closeEntry(int liclev){
		
		String key = request.getParameter(StringDecoder.decode(""));
	
		CacheFolder cf = ItemRegistry.getInstance().findFolder(key);
	
		// An unknown key gives a null folder. The size refresh is then skipped, but the settings
		// view is still shown.
		if( cf != null )
			cf.refreshSize();
		
		showSettings(liclev);

	}
		
	
	/**
	 * Cleans up the folder of an entry
	 */
	private void deleteFile(){
		
		String key = request.getParameter(StringDecoder.decode(""));
		
		// Only a missing key counts as an error here. A key that matches no folder, or a folder
		// whose directory is null or absent, returns home without a message.
		if( key == null ){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		CacheFolder cf = ItemRegistry.getInstance().findFolder(key);
		
		if( cf != null ){
			File f = cf.getDirFile();
			if( f != null && f.exists() ){
				
				// Clean up selected folder
				DirectoryRemover mrm = new DirectoryRemover(true);
				// The message attribute below is set only after remove has run on an existing
				// directory.
				mrm.remove(f, true);

				// The message is built from decoded text around a stored settings string.
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(SettingsStore.getInstance().getString(""))
						.append( StringDecoder.decode("")).toString());
				
			}
		}
		
		// Every path that gets past the null-key check ends on the home view.
		forwardHome();
	}

		
	/**
	 * With no usable format the method shows a form view that holds the current stored number.
	 * Otherwise it writes each folder's listing directly into the response body and ends with a
	 * totals footer.
	 */
	private void exportEntries(){
						
		// parseInt with default -1 turns a missing or non-numeric format into -1, which selects
		// the form branch.
		int format = FileUtils2.parseInt(request.getParameter(StringDecoder.decode("")), -1);

		if( format == -1 ){
			setResult(StringDecoder.decode(""));
			setTable(new String[][]{
					{"" , StringDecoder.decode("")},
					{StringDecoder.decode("") , StringDecoder.decode("")}
					});
			
			String it = new StringBuilder().append(SettingsStore.getInstance().getInt("", 0)).toString();
			request.setAttribute(StringDecoder.decode(""), it);

			forward(StringDecoder.decode(""));
			return;
		}

		List<CacheFolder> users = ItemRegistry.getInstance().getFolders();

		try{
			// The stats start at zero files and zero bytes, and merge adds in the stats each
			// folder returns. For example, folders reporting 3 files and 100 bytes and then 2
			// files and 50 bytes give a footer of 5 files and 150 bytes.
			FolderStats fs = new FolderStats(0, 0L);
			 
			response.setContentType(StringDecoder.decode(""));
			OutputStream os = response.getOutputStream();

			for( CacheFolder cf : users ) {
					// Every folder writes to the same OutputStream in registry order, so the
					// listings follow one another in a single body.
					fs.merge( cf.writeListing(os, format, true, null));
							
				}
			
	        StringBuilder out = new StringBuilder(StringDecoder.decode("")).append( fs.getFileCount()  
	            ).append( "\r\n" ).append( StringDecoder.decode("")).append( FileUtils2.formatNumber(fs.getTotalSize())
	            ).append( StringDecoder.decode("")).append( FileUtils2.formatSize(fs.getTotalSize())
	            ).append( StringDecoder.decode(""));

		    // The footer goes to the stream after all listings, encoded as UTF-8 bytes.
		    os.write( out.toString().getBytes( StandardCharsets.UTF_8) );

		    
		} catch (IOException ioe){
			// An IOException is only logged. No error view is forwarded, because part of the body
			// may already have been written.
			String s = new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString();
			PerfLog.log(PerfLog.ERROR, this, s );
		}
	}


	/**
	 * Show any input controls
	 */
	private void showSettings(int liclev){
		// Sets the settings screen's result and table before any license check, so both views
		// receive them.
		setResult(StringDecoder.decode(""));

		setTable(new String[][]{
				{"" , StringDecoder.decode("")},
				{StringDecoder.decode("") , response.encodeURL( StringDecoder.decode(""))},
				{StringDecoder.decode("") , StringDecoder.decode("")}
				});

		// Below license level 3 the view gets neither the folder list nor the three mode
		// attributes.
		if( liclev < 3){
			forward(StringDecoder.decode(""));
			return;
		}

		List<CacheFolder> users = ItemRegistry.getInstance().getFolders(); 
		request.setAttribute("", users);
		// This optional stored string is passed to the view only when its key exists.
		if( SettingsStore.getInstance().hasKey(""))
			request.setAttribute(StringDecoder.decode(""), SettingsStore.getInstance().getString(""));
		
		// A stored long of 3 or 2 decides which of three attributes gets decoded text, and the
		// other two get an empty string. Any other value, or a missing key, falls to the last
		// case. For example, a stored 2 fills only the second attribute.
		if (SettingsStore.getInstance().hasKey("")) {

			if( SettingsStore.getInstance().getLong("") == 3L ) {
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			} else if( SettingsStore.getInstance().getLong("") == 2L ) {
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
			}

		} else {

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");

		}

		// Show the settings screen
		forward(StringDecoder.decode(""));


	}

	/**
	 * Validates the add or edit form and collects every problem as text in sb, rather than
	 * stopping at the first one. The folder is saved only when sb stays empty. edn marks an edit.
	 * The empty-label, duplicate-label and entry-limit checks, the generated address and the user
	 * replacement apply only when edn is false.
	 */
	private void saveEntry(int blev){

		String key = request.getParameter(StringDecoder.decode(""));
		String newLabel = request.getParameter(StringDecoder.decode(""));
		String oldLabel = request.getParameter(StringDecoder.decode(""));
		String pssd1 = request.getParameter("");
		String emai = request.getParameter(StringDecoder.decode(""));
		String logo = request.getParameter(StringDecoder.decode(""));
		String role = request.getParameter("");
		boolean sync = request.getParameter(StringDecoder.decode("")) != null;
		// max falls back to 0 when the parameter is missing or not a number.
		int max = FileUtils2.parseInt(request.getParameter(StringDecoder.decode("")), 0);
		
		if( role == null || role.trim().equals("") )
			role = StringDecoder.decode("");

		boolean edn = request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ead = request.getParameter("") != null && request.getParameter("").equals("");

		// move becomes 1 only for an edit of an existing folder that is not pinned while ead is
		// set. That sends the flow to the message view at the end.
		int move = 0; // Show the edited entry in a message?

		StringBuffer sb = new StringBuffer();

		if( key	== null	 )
			sb.append(StringDecoder.decode(""));

		if( newLabel	== null  )
			sb.append(StringDecoder.decode("")); 

		if( pssd1 == null )
			sb.append(StringDecoder.decode(""));

		if( oldLabel == null )
			oldLabel = newLabel;

		if( logo == null )
			logo = "";

		// Trim the label
		newLabel = newLabel.trim();

		if( edn == false && newLabel.equalsIgnoreCase("") )
			sb.append(StringDecoder.decode(""));

		// New entry with a duplicate label
		if( edn == false && ItemRegistry.getInstance().findFolder( newLabel ) != null )
			sb.append(StringDecoder.decode(""));

		// For a new entry, when a stored setting is non-blank, the submitted address is replaced
		// by one the registry generates from the label.
		if( edn == false && SettingsStore.getInstance().getString("").trim().length() > 0){
			
			emai = ItemRegistry.getInstance().generateAddress(newLabel, true);
			
			PerfLog.log(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(emai).toString());
		}
		
		// The reserved label skips the password check. Resolver.check returns null for an accepted
		// password and otherwise returns text, which is added to the errors.
		if( newLabel.equalsIgnoreCase( ItemRegistry.RESERVED_LABEL ) == false ){
			Resolver resolver = new Resolver();
			String ret = resolver.check( pssd1 );
			if( ret != null ){
				sb.append( new StringBuffer(StringDecoder.decode("")).append(ret).append( StringDecoder.decode("")).toString() );
			}
		}
		
		if(edn == false && ItemRegistry.getInstance().isLimitReached() )
			sb.append(StringDecoder.decode("")).append("").append(StringDecoder.decode(""));

		if( sb.length() == 0 && edn == false ){

			// The reserved label gets a random 12-character password in place of the submitted
			// one. The old user is then removed before the new one is added, and the user store is
			// saved.
			if( newLabel.equalsIgnoreCase( ItemRegistry.RESERVED_LABEL ) )
				pssd1 = FileUtils2.randomString(12);

				// Replace the previous user
				UserManager.getInstance().removeUser( oldLabel );

				// Save the user
				var user = UserManager.getInstance().addUser(newLabel, pssd1, "", 1);

			// When this stored flag is on, the new user's last-modified state is reset before the
			// user list is saved.
			if( SettingsStore.getInstance().getBoolean("") ) {

					user.resetLastModified();

				}

				UserManager.getInstance().save();


		}

		// isnt is 1 exactly when logo equals the literal it was defaulted to above, so a missing
		// logo parameter also gives 1, and otherwise it is 0.
		int isnt = logo.equals( "" ) ? 1 : 0;

		// If there was a problem, display the problem
		if( sb.length() > 0 ){
	
			// On errors nothing is saved, and the collected text goes into a request attribute
			// wrapped in decoded text.
			request.setAttribute( StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append( sb.toString()).append( StringDecoder.decode("")).toString());
	
		// No problem, so proceed to save the configuration
		} else {
	
			CacheFolder cf =	null;

			// Edited entry that is not pinned
			if( edn && (cf = ItemRegistry.getInstance().findFolder( oldLabel )) != null && cf.isPinned() == false && ead )
				move = 1;

			String filt = request.getParameter(StringDecoder.decode(""));

			// A non-empty filter parameter selects saveFolderWithFilter. Otherwise saveFolder is
			// called with the same arguments except the filter.
			if( filt != null && filt.length() > 0 ){

				ItemRegistry.getInstance().saveFolderWithFilter( key, oldLabel, newLabel, pssd1, "", filt, isnt, emai, role, ead, sync, max );


			}	else
				ItemRegistry.getInstance().saveFolder( key, oldLabel, newLabel, pssd1, "", isnt, emai, role, ead, sync, max );

		}

			// Picks the next view. A matching parameter returns to settings. A moved entry shows
			// the message view with the old label. Anything else goes home.
			if( request.getParameter(StringDecoder.decode("")) != null &&
					request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")) ){
				
				showSettings(blev);
				
			} else if( move	== 1 ) {

				showMessage(oldLabel);
				
			}
			else {
				
				// redirectHome gets true only when there were no errors. Success therefore
				// redirects, while errors are forwarded so that the message attribute set above
				// survives.
				redirectHome(sb.length() == 0);
				
			}
			
			
	}
		
		
		/**
		 * repairEntries returns how many entries it fixed. The registry is saved only when that
		 * count is positive, and both cases set a message before going home.
		 */
		private void reportCount(){
		
			int count = 0;

			if( (count = ItemRegistry.getInstance().repairEntries()) > 0){
				ItemRegistry.getInstance().save();
				request.setAttribute( StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(count).append(
					StringDecoder.decode("")).toString() ); 
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}

			forwardHome();
		
		}
		
	
	/**
	 * Always takes redirectHome's forward path, so attributes the caller has set reach the home
	 * view.
	 */
	private void forwardHome() {

		redirectHome(false);

	}
	

	/**
	 * Lists the recycle bin items of a user
	 */
	private void listEntries(int liclev){
		
		String lbl = null;
		
		String key = StringDecoder.decode("");
		
		
		// The label comes from the request parameter, or else from the value remembered in the
		// session. With neither, an error message is shown on the home view.
		if( (lbl = request.getParameter(StringDecoder.decode(""))) == null )
			lbl = (String)request.getSession().getAttribute(key);
		
		if( lbl == null ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardHome();
			return;
		}
		
		// Below license level 3 the recycle-bin list is never built.
		if( liclev < 3){
			forward(StringDecoder.decode(""));
			return;
		}
		
		
		// Show the list of deleted entries
		setResult( StringDecoder.decode("") + lbl + StringDecoder.decode(""));
		setTable(new String[][]{
				{"" , StringDecoder.decode("")},
				{StringDecoder.decode("") , response.encodeURL(StringDecoder.decode(""))},
				{StringDecoder.decode("") , StringDecoder.decode("")},
				});

		String order = request.getParameter(StringDecoder.decode(""));

		// The recycle bin turns the order parameter into a SortOrder. Each returned item is then
		// wrapped in a FileRow for the view.
		SortOrder so = RecycleBin.getInstance().toSortOrder(order);
		
		List<RecycleItem> li = RecycleBin.getInstance().listUserItems(so, lbl);
		
		List<FileRow> rows = new ArrayList<FileRow>();
		for( RecycleItem ri : li){
			
			rows.add(new FileRow(ri));
			
		}
		
		request.setAttribute(StringDecoder.decode(""), rows);
		// Storing the label in the session lets later requests that omit the parameter list the
		// same user again.
		request.getSession().setAttribute(key, lbl );

		forward(StringDecoder.decode(""));
		
	}

	/**
	 * Fills the detail form for the folder named by the parameter with its label, name, directory,
	 * alias, stamp, pinned and shared state, and retention days, along with several license and
	 * setting switches.
	 */
	private void showDetails(){
		String lbl = request.getParameter(StringDecoder.decode(""));
		
		CacheFolder cf = ItemRegistry.getInstance().findFolder(lbl); 
		
		if( cf != null ){
			
			request.setAttribute(StringDecoder.decode(""), cf.getLabel() );
			request.setAttribute( StringDecoder.decode(""), cf.getName());
			
			request.setAttribute(StringDecoder.decode(""), cf.getName());
		}

		// optionSet is true when a system property, or its decoded default, matches decoded text
		// ignoring case. The next attribute is filled only when that option is off and the license
		// level is at least 2.
		boolean optionSet = System.getProperty("", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), (optionSet == false 
				&& LicenseLimits.getInstance().isLevelAtLeast2() ? StringDecoder.decode("") : ""));

		request.setAttribute(StringDecoder.decode(""), LicenseLimits.getInstance().isLevelAtLeast2() ? StringDecoder.decode("") : "");

		// An order of 1 selects decoded text, and any other order gives an empty string.
		request.setAttribute(StringDecoder.decode(""), cf.getOrder() == 1 ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), cf.getDir());
		
		request.setAttribute(StringDecoder.decode(""), cf.getAlias());
		// The alias check reaches the view as the text true or false.
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(cf.hasValidAlias()).toString());
		
		request.setAttribute("", cf.getStamp() );
		request.setAttribute("", cf.isPinned() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(cf.getRetentionDays()).toString());
		
		if( cf.isShared() )
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else 
			request.setAttribute(StringDecoder.decode(""), "");
		
		if( SettingsStore.getInstance().getBoolean( "" ))
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		forward(StringDecoder.decode(""));
		
		
	}

	/**
	 * Looks the item up by the parameter and removes it. It then lists entries again through
	 * listEntries, which needs the label parameter or the label stored in the session.
	 */
	private void removeRecycledItem(int liclev){

		String user = request.getParameter(StringDecoder.decode(""));

		RecycleItem ri = RecycleBin.getInstance().getItem(user);

		RecycleBin.getInstance().removeItem(ri);

		listEntries(liclev);
	}

	/**
	 * Puts the text in a request attribute and forwards to a message view. saveEntry passes the
	 * old label here.
	 */
	private void showMessage( String msg ){
		request.setAttribute( StringDecoder.decode(""), msg);
		forward(StringDecoder.decode(""));
	}

	
	/**
	 * Runs once per request. It sets the default result and table, copies the session id, reads
	 * the license level, makes sure defaults exist, then dispatches on the option parameter.
	 */
	@Override
 	public boolean process() {
		super.process();

		setResult(StringDecoder.decode(""));
		setTable(new String[][]{
								{"" , StringDecoder.decode("")},
								{StringDecoder.decode("") , StringDecoder.decode("")}
							});

		String opt = request.getParameter(StringDecoder.decode(""));
		String sid;
		
		// A session id in the request is shown in the view and stored in the session. Without one,
		// a value already in the session is copied into the request instead.
		if( (sid = request.getParameter(StringDecoder.decode(""))) != null ){
			request.setAttribute(StringDecoder.decode(""),sid);
			request.getSession().setAttribute("", sid);
		} else if( request.getSession().getAttribute("") != null ){
			request.setAttribute(StringDecoder.decode(""), request.getSession().getAttribute(""));
		} 		

		// The license level is read once and handed to the handlers that gate their views on it.
		int liclev = LicenseLimits.getInstance().getLicenseLevel();
		
		request.setAttribute(StringDecoder.decode(""), (liclev >= 3
				? "" : ""));

		// This runs before dispatch, so handlers see the default folders that are added when the
		// registry is empty.
		ensureDefaults();

		// The first matching branch wins and calls exactly one handler. A null option falls
		// through every branch to forwardHome.
		if( opt != null && opt.equals(StringDecoder.decode(""))){
			initSetup(liclev);
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			saveEntry(liclev);
		}
		
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			listUnknown();
		}

		// Set filter flags
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			updateFlags();
		}

		// Remove entry
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			removeEntry();
		}

		// Show details
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			showDetails();
		}

		// Remove an option of an entry
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			deleteEntry();
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			reportCount();
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			updateFileOption();
		}
		
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			generateLinks();
		}
		
		else if( opt != null && opt.equals("")){
			showSettings(liclev);
		}
		
		// Lock flag
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			setLock(true);
		}
		
		// Unlock flag
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			setLock(false);
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			enableItem(liclev);
		}

		// Update multiple entries
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			updateEntries(liclev);
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			unblockItem(liclev);
		}

		// Refresh the size of an entry
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			closeEntry(liclev);
		}
		
		// Clean up the folder of an entry
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			deleteFile();
		}

			// List deleted users
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			listEntries(liclev);
		}

			// Remove an item from the recycle bin
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			removeRecycledItem(liclev);
		}

			// Show available space
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			showFreeSpace();
		}

		// Export server content
		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			exportEntries();
		}

		else if( opt != null && opt.equals(StringDecoder.decode(""))){
			toggleEntry();
		}

				// Normal redirection to Home page
		else {
 	 		forwardHome();
		}

		// Returns true on every path. Handlers report their problems through views, messages or
		// logs instead of through this value.
		return true;
	}
	
	/**
	 * With the stamp parameter present, sets the same stamp on every folder except those of kind 2
	 * or those matching the reserved label, then saves and refreshes the registry. Without it
	 * nothing changes. Both cases end on settings.
	 */
	private void updateEntries(int liclev) {
		
		// Apply to multiple entries
		String stmp = request.getParameter(StringDecoder.decode(""));
		if( stmp != null ){
			
			List<CacheFolder> li = ItemRegistry.getInstance().getFolders();
			for( CacheFolder cf : li ) {
				
				if( cf.getKind() == 2 )
					continue;
				
				if( cf.matchesFilter(ItemRegistry.RESERVED_LABEL) )
					continue;
				
				cf.setStamp(stmp);

			}
			
			// The registry is saved once after the loop rather than once per folder.
			ItemRegistry.getInstance().save();
			ItemRegistry.getInstance().refresh(false);
			
		}

		showSettings(liclev);
	}



	private void showFreeSpace(){
		
		long avail = ItemRegistry.getInstance().getFreeSpace();
		
		// A free space of zero or less sets no message, and the home view is shown without it.
		if( avail > 0 ){
			StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
			sb.append(FileUtils2.formatSize(avail));
			request.setAttribute(StringDecoder.decode(""),sb.toString() ); 				
		}
		
			forwardHome();
		
	}
	
	/**
	 * Finds the verification entry by label. An unknown label changes nothing and just goes home.
	 */
	private void setLock(boolean lock){

		String label = request.getParameter(StringDecoder.decode(""));

		VerificationEntry ip = HandlerRegistry.getInstance().findEntry(label);

		if( ip != null){

			String relockTimeout = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// The timeout is read as minutes from a system property with a decoded default.
			// Integer.parseInt throws on a value that is not a whole number.
			int rto = Integer.parseInt(relockTimeout);

			// Locking sets the expiry to 0, which is already in the past. Unlocking sets it rto
			// minutes ahead, so rto 15 gives now plus 900000 ms.
			if( lock)
				ip.setExpiryTime(0L);
			else
				ip.setExpiryTime(System.currentTimeMillis() + (60000L * rto));

		}

		forwardHome();
	}

	private void removeEntry(){

		String label = request.getParameter(StringDecoder.decode(""));

		// The handler entry is removed and saved only when the registry reports that it removed
		// the folder, so a failed removal leaves the handler entries alone.
		if( ItemRegistry.getInstance().removeFolder(label, true)){
			HandlerRegistry.getInstance().removeEntry(label);
			HandlerRegistry.getInstance().saveEntries();
		}

		forwardHome();
	}

	/**
	 * Requires both a key and a value, and the folder and the item must both be found. Each of
	 * eight flags becomes true only when its parameter is present, as checkboxes are sent only
	 * when ticked, so an absent parameter passes false.
	 */
	private void updateFlags(){

		String key = request.getParameter(StringDecoder.decode(""));
		String value = request.getParameter(StringDecoder.decode(""));

		// Reject missing parameters
		if( key == null || value == null ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardHome();
			return;
		}

		// Casting null to CacheFolder selects the findItem overload that takes a folder.
		TrackedItem user = ItemRegistry.getInstance().findItem(value, (CacheFolder) null);
		CacheFolder ci = ItemRegistry.getInstance().findFolder(key);

		// Report an error
		if( user == null || ci == null ){

			// Each failed lookup is logged on its own, followed by one shared error message.
			if( user == null ){
				PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("") + value );
			}

			if( ci == null ) {
				PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("") + key );
			}

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardHome();
			return;
		}

		boolean shar = false;
		boolean lock = false;
		boolean stic = false;

		boolean recu = false;
		boolean copy = false;

		boolean prot = false;
		boolean prv = false;
		boolean form = false;

		if( request.getParameter(StringDecoder.decode("")) != null ) {
			shar = true;
		}

		if( request.getParameter("") != null ) {
			lock = true;
		}

		if( request.getParameter("") != null ) {
			stic = true;
		}
		
		if( request.getParameter( StringDecoder.decode("")) != null ) {
			recu = true;
		}

		if( request.getParameter(StringDecoder.decode("")) != null ) {
			copy = true;
		}

		if( request.getParameter(StringDecoder.decode("")) != null ) {
			prot = true;
		}

		if( request.getParameter(StringDecoder.decode("")) != null ) {
			prv = true;
		}

		if( request.getParameter(StringDecoder.decode("")) != null ) {
			form = true;
		}

		// All eight flags are passed together, so every call sets each of them, not just the ones
		// that were sent.
		ci.updateEntry(user, shar, lock, stic, recu, copy, prot , prv, form );
		
		ItemRegistry.getInstance().save();
	
		forwardHome();

	}

	/**
	 * Inverts one flag of the entry at the given index, with the token choosing which flag. A
	 * token that matches none still saves without any change. A missing folder, a bad index or a
	 * null token throws into the catch and sends the default error.
	 */
	private void updateFileOption() {

		String key = request.getParameter(StringDecoder.decode(""));
		String index = request.getParameter(StringDecoder.decode(""));
		String token = request.getParameter(StringDecoder.decode(""));

		CacheFolder ci = null;

		try{

			ci = ItemRegistry.getInstance().findFolder(key);
			
			// The index is a position in the folder's entry list, the same list deleteEntry
			// removes from.
			StatusFlags option =  ci.getEntries().get(Integer.parseInt(index));

			
			if( token.equals("") == true){
				option.setShared(! option.isShared());

			} else if( token.equals(StringDecoder.decode(""))){
				option.setLocked(! option.isLocked());

			} else if( token.equals(StringDecoder.decode(""))){
				option.setPinned(! option.isPinned());

			} else if( token.equals( StringDecoder.decode(""))){
				option.setRecursive(! option.isRecursive());

			} else if( token.equals(StringDecoder.decode(""))){
				option.setDirty(! option.isDirty());

			} else if( token.equals(StringDecoder.decode(""))){
				option.setHidden(! option.isHidden());

			} else if( token.equals(StringDecoder.decode(""))){
				option.setSynced(! option.isSynced());
				
			} else if( token.equals(StringDecoder.decode(""))){

				option.setSelected(! option.isSelected() );
			}

			// Saving and going home both sit inside the try block, so a failed save also ends in
			// the default error.
			ItemRegistry.getInstance().save();
			forwardHome();
				
		} catch (Exception e){

			sendDefaultError();

		}		

	}

	/**
	 * Builds login links from the folder's name and the password UserManager stores for the key.
	 * One token is built with expiry -1, and the others expire 1, 2 or 3 days, 1, 2 or 3 weeks, or
	 * 30, 90 or 180 days from now. An unknown key returns to the list view.
	 */
	private void generateLinks() {
		
		String key = request.getParameter(StringDecoder.decode(""));
		
		CacheFolder cf = ItemRegistry.getInstance().findFolder(key);

		if( cf == null ){

			forwardToView(StringDecoder.decode(""));
			return;

		}
		
		request.setAttribute(StringDecoder.decode(""), cf.getDisplayText());
		
		String pwd = UserManager.getInstance().getPassword(key);
		
		String token;

		try {

			token = LoginHandler2.encodeToken(cf.getName(), pwd, -1L);
			// Each expiry is now plus days times 86400000 ms. For example, 1 week adds 604800000
			// ms and 180 days adds 15552000000 ms, and the long literal keeps the product from
			// overflowing an int.
			String t1d = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 ));
			String t2d = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 2 ));
			String t3d = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 3 ));

			String t1w = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 7 ));
			String t2w = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 7 * 2 ));
			String t3w = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 7 * 3 ));

			String tmn = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 30 ));
			String t3m = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 90 ));
			String t6m = LoginHandler2.encodeToken(cf.getName(), pwd, System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 180 ));

			// Every link is this base URL with decoded text appended, followed by one token.
			String link = AccessGate.getBaseUrl(true) + StringDecoder.decode("");

			request.setAttribute(StringDecoder.decode(""), link + token);
			request.setAttribute(StringDecoder.decode(""), link + t1d);
			request.setAttribute(StringDecoder.decode(""), link + t2d);
			request.setAttribute(StringDecoder.decode(""), link + t3d);

			request.setAttribute(StringDecoder.decode(""), link + t1w);
			request.setAttribute(StringDecoder.decode(""), link + t2w);
			request.setAttribute(StringDecoder.decode(""), link + t3w);

			request.setAttribute(StringDecoder.decode(""), link + tmn);
			
			request.setAttribute(StringDecoder.decode(""), link + t3m);
			request.setAttribute(StringDecoder.decode(""), link + t6m);

			forward(StringDecoder.decode(""));

		} catch (CodedException e) {
			
			// A CodedException from encoding is logged, and the user is sent back to the list view
			// with no links set.
			PerfLog.log(PerfLog.ERROR, this, e.getMessage() );

			// Go back to the list
			forwardToView(StringDecoder.decode(""));
			
		}
		
	}

	/**
	 * Rotates and then purges the files of the folder named by the key. A missing key or an
	 * unknown folder sets an error message on the home view.
	 */
	private void toggleEntry(){

		String key = request.getParameter(StringDecoder.decode(""));

		// Reject a missing parameter
		if( key == null ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardHome();
			return;
		}

		CacheFolder cf = ItemRegistry.getInstance().findFolder(key);

		// Report an error
		if( cf == null ) {

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardHome();
			return;
		}
		
		// Rotation runs first and purging second, both on the same folder object.
		cf.rotateFiles();
		
		cf.purgeOldFiles();
		
		forwardHome();


	}

	/**
	 * Add default entries, if configuration is empty.
	 */
	private void ensureDefaults() {

		// Default entries are added, if there isn't a single entry
		if( ItemRegistry.getInstance().getFolders().size() == 0 ){
			// Only an empty registry gets defaults, so running this on every request adds nothing
			// once any folder exists.
			ItemRegistry.getInstance().addDefaults();
		}
		
	}

	/**
	 * Prepares the form for a new entry
	 */
	private void initSetup(int liclev){
		
		// At the entry limit the form is not prepared. A marker attribute is set and a different
		// view is forwarded.
		if( ItemRegistry.getInstance().isLimitReached() ){
			
			request.setAttribute(StringDecoder.decode(""), "");
			forward(StringDecoder.decode(""));
			
			return;
			
		}

		// optionSet compares ignoring case and optionEquals compares exactly. Each reads its own
		// system property with a decoded default.
		boolean optionSet = System.getProperty("",
				StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		boolean optionEquals = System.getProperty("", 
				StringDecoder.decode("")).equals(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), "");
		request.setAttribute(StringDecoder.decode(""), (optionSet == false 
				&& LicenseLimits.getInstance().isLevelAtLeast2() ? StringDecoder.decode("") : ""));

		request.setAttribute(StringDecoder.decode(""), LicenseLimits.getInstance().isLevelAtLeast2() ? StringDecoder.decode("") : "");

		if( optionEquals ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		if( SettingsStore.getInstance().getBoolean( "" ))
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		forward(StringDecoder.decode(""));
		
	}
	
	
	/**
	 * Lists items that are neither enabled nor included and whose label is not the key of any
	 * entry in the chosen folder. When no folder is found, only the first two filters apply. Each
	 * hit is written as text with an escaped label and a name.
	 */
	private void listUnknown() {
		
		String key = request.getParameter(StringDecoder.decode(""));

		List<StatusFlags> li = null;

		// Entries of the selected folder
		CacheFolder ci = ItemRegistry.getInstance().findFolder(key);
		
		if( ci != null )
			li = ci.getEntries();

		// For each item the folder's entries are scanned in full, so the work grows with items
		// times entries.
		List<TrackedItem> dl = ItemRegistry.getInstance().getItems();

		StringBuffer sb = new StringBuffer();

		for(int i = 0;i < dl.size(); i++ ){

			boolean enab = false;

			// Enabled items and included items are skipped before the folder scan.
			if( dl.get(i).isEnabled() )	continue;

			if( dl.get(i).isIncluded() ) continue;
			
			// Ignore items in the current list
			if( li != null ){

				for(int j = 0; j < li.size(); j++ ){

					// Entries with a null key are skipped so equals is never called on null.
					if( li.get(j).getKey() == null ) continue;

					if( li.get(j).getKey().equals(dl.get(i).getLabel()) ){
						enab = true;
						break;
					}
				}

			}
			
			if( enab ) 
				continue;

			// The label passed to escape is the effective label, while the match above uses the
			// plain label.
			sb.append(StringDecoder.decode("")).append(
					FileUtils2.escape(dl.get(i).getEffectiveLabel(), '"', '"') ).append( StringDecoder.decode("")).append(
					dl.get(i).getName()
						).append(StringDecoder.decode(""));
		}

		request.setAttribute(StringDecoder.decode(""), sb.toString() );
		forward(StringDecoder.decode(""));
		
	}

	/**
	 * Stores the subject under a settings key when the parameter is present. A save failure is
	 * only logged, and settings are shown in every case.
	 */
	private void unblockItem(int liclev) {

		// Identifies the subject to be saved
		String subj = request.getParameter(StringDecoder.decode(""));

		if( subj != null ){

			try {

				// When updateValue returns false, nothing was updated, so the value is added with
				// type 2.
				if (!SettingsStore.getInstance().updateValue("", subj)) {
					SettingsStore.getInstance().addValue("", subj, (short)2);
				}

				SettingsStore.getInstance().save();
				
			} catch (ServiceException ioe ){
				
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + ioe.getMessage() );

			}

		}

		showSettings(liclev);

	}
	
	
	/**
	 * Stores the subject under a settings key, updating it when the key exists and adding it with
	 * type 1 otherwise. Errors are logged, and settings are shown in every case.
	 */
	private void enableItem(int liclev) {

		// Identifies the subject to be saved
		String subj = request.getParameter(StringDecoder.decode(""));
		
		if( subj != null ){
			
			try {
				
				// Unlike unblockItem, this checks hasKey first, and the result of updateValue is
				// not used.
				if (SettingsStore.getInstance().hasKey("")) {
					SettingsStore.getInstance().updateValue("", subj);
				}
				else {
					SettingsStore.getInstance().addValue("", subj, (short)1);
				}

				SettingsStore.getInstance().save();
				
			} catch (ServiceException ioe ){
				
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + ioe.getMessage() );
				
				
			}
			
		}
		
		showSettings(liclev);
		
		
	}

}
