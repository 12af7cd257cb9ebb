/*
 * Serves content shared through public links and quick share uploads. process() reads an action
 * parameter and calls one handler. Each handler finds a PublicLinkObject through AccessGate or the
 * session, sets request and session attributes, and then forwards or dispatches to a page. Session
 * attributes carry state from one request to the next: the selected link id, the quick share
 * holders "QSPubLinkHolder" and "QSFolderName4Upload", the "isQuickShare" flags, the hash of the
 * entered password and the end user details. openSelectedLink, selectPublicLink,
 * downloadSharedFile and showSelectedLinkFolder call verifyLinkAccess first, and stop when it
 * returns true, because it has already forwarded. ensureDownloadLocation runs before any action is
 * handled and can end the request.
 */
package com.velronia.wefmanager.web2;

import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.ByteCodec;
import json.DocumentParser;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.upload.server.QuickShareServlet;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.archive.ArchiveBuilder;
import com.velronia.wefmanager.branding.FileListing;
import com.velronia.wefmanager.branding.PublicLinkObject;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.cache.LicenseChecker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * <p>
 * Handles access to content shared through public links: selecting a link, showing its listing,
 * downloading entries and quick share uploads.
 * <p>
 */
public class PublicLinkHandler extends BaseServlet {

	/**
	 * Request attribute that holds the link owner. It is set only when the link has notifications
	 * enabled and a non-blank notification address.
	 */
	public static final String NOTIFY_CREATOR_KEY = "NotifyToPublicLinkCreator";
	/**
	 * Request attribute set by downloadSharedFile to the mounting point after trimTrailingSuffix.
	 */
	public static final String SHARED_FOLDER_NAME_KEY = "SharedFolderNameForPublicLinks";
	/**
	 * Request attribute set by downloadSharedFile to the absolute path of the target. When it is
	 * non-empty, showSelectedLinkFolder skips its containsFolder check.
	 */
	public static final String DOWNLOADED_FOLDER_NAME_KEY = "DownloadedFolderNameForPublicLinks";

	/**
	 * Session key for the request parameter saved when the license status is 1. process() uses the
	 * saved value as the link address when the request has none.
	 */
	private static final String ID_AFTER_BAIZTI_KEY = "idAfterBaizti";

	/**
	 * Name of the end user cookie. hasEndUserInfo matches it ignoring case.
	 */
	private static final String USER_INFO_COOKIE_NAME = "PBUserInfo";
	
	/**
	 * Request attribute filled from the link object's end user name.
	 */
	public static final String END_USER_NAME_KEY = "PublicLinkEndUserName";
	/**
	 * Session key written by storeEndUserInfo and checked by hasEndUserInfo.
	 * END_USER_FULL_NAME_KEY below works the same way.
	 */
	public static final String END_USER_COMPANY_KEY = "eu4PL_Company";
	public static final String END_USER_FULL_NAME_KEY = "eu4PL_FullName";
	public static final String END_USER_EMAIL_KEY = "PublicLinkEndUserEmail";
	
	/**
	 * Session key holding the decimal string of the entered password's hashCode. verifyLinkAccess
	 * compares this string with the link's password hash.
	 */
	private static final String PASSWORD_KEY = "PublicLinkPassword";
	
	public static final String EMPTY_VALUE = "";
	
	// Session key of the selected public link ID
	public static final String SELECTED_LINK_ID_KEY = "SelectedPublicLinkId";

	/**
	 * buildUserInfoCookieValue encrypts with this key and hasEndUserInfo decrypts with it. A
	 * cookie can only be read back while both use the same value.
	 */
	private static final String ENCRYPTION_KEY = "REPLACE_WITH_KEY";

	public static final String LOG_COMPONENT = "PublicLinksHandler";
	
	/**
	 * Session key for the owner of the link that selectPublicLink accepted.
	 */
	public static final String USER_NAME_SESSION_KEY = "PLC_USER_NAME_SESSION_VALUE";
	
	/**
	 * Despite the name, openSelectedLink sets this as a request attribute holding the link object.
	 */
	public static final String LINK_OBJECT_SESSION_KEY = "PublicLinkObjectInSession";
	
	/**
	 * Session key checked first by ensureDownloadLocation. While a value is present there, the
	 * license check is skipped.
	 */
	private static final String DOWNLOAD_FOLDER_LOCATION_KEY = "CurrentFolderLocationForDownloadLinks";

	/**
	 * Adds the end user cookie only when buildUserInfoCookieValue returns a value. That method
	 * also stores the submitted details in the session, even when it returns null.
	 */
	private void addUserInfoCookie() {
		
		String cookieValue = null;
		if( (cookieValue = buildUserInfoCookieValue()) != null ) {
						
			Cookie userInfoCookie= new Cookie(USER_INFO_COOKIE_NAME, cookieValue );
			userInfoCookie.setHttpOnly(true);
			// 12 * 60 * 60 = 43200 seconds.
			userInfoCookie.setMaxAge(12 * 60 * 60 ); // 12 hours in seconds
			
			response.addCookie(userInfoCookie);
		}
	}
	
	/**
	 * File.list returns null when the path is not a directory or cannot be read, so callers get
	 * null in that case.
	 */
	private String[] listFileNames(File aFolder) {
		return aFolder.list();
	}
	
	/**
	 * Opens the link whose id was saved in the session, or the quick share holder when quick share
	 * mode is on. The result is dispatched to a page after the access check.
	 */
	private void openSelectedLink() {

		String link = (String) request.getSession().getAttribute(SELECTED_LINK_ID_KEY);
		boolean isQS = request.getSession().getAttribute("isQuickShare") != null;
		
		// When this setting is on, quick share is not used
		boolean isLicensedVersion = SettingsStore.getInstance().isFlagSet(512L);
		// With settings flag 512 set, the session quick share marker is ignored and only a
		// selected link id counts.
		if( isLicensedVersion ) {
			isQS = false;
		}
		
		
		// With no selected link and no quick share, the request is forwarded away before any
		// lookup.
		if (link == null && !isQS) {
			PerfLog.log(PerfLog.INFO, this,
					StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return;
		}

		PublicLinkObject pbObject = null;

		// In quick share mode the session holder is reused. It is created with
		// createQuickShareLink(user, false) only when missing, so later requests in the same
		// session see the same link object.
		if (isQS) {
			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
					StringDecoder.decode(""));

			pbObject = (PublicLinkObject) request.getSession()
					.getAttribute("QSPubLinkHolder");

			if (pbObject == null) {
				pbObject = AccessGate.getInstance().createQuickShareLink(dispatcher.getLoggedInUser(), false);

				PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
						StringDecoder.decode("") + pbObject.getId());

				request.getSession().setAttribute("QSPubLinkHolder", pbObject);

			}

		} else {
			// A link id unknown to AccessGate falls back to the upload holder from
			// startQuickShare. This happens only when flag 512 is off.
			pbObject = AccessGate.getInstance().findLink(link);

			// Fall back to the quick share upload holder
			if (pbObject == null && !isLicensedVersion) {

				pbObject = (PublicLinkObject) request.getSession()
						.getAttribute("QSFolderName4Upload");
			}
		
			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
					StringDecoder.decode("") + (pbObject == null ?
							StringDecoder.decode("") : pbObject.getId()));
		}

		// When no link object is found, the method returns without forwarding or dispatching.
		if (pbObject == null) {
			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
					StringDecoder.decode(""));
            return;
		}

		
		// A true result means verifyLinkAccess has already forwarded to another page.
		if (verifyLinkAccess(pbObject) ) {
			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode(""));
			return;
		}

		
		// Current path and mounting point go into the session. showSelectedLinkFolder sets the
		// same pair.
		request.getSession().setAttribute("CurrentPathValue", pbObject.getCurrentPath());

		request.getSession().setAttribute("CurrentMountingPoint",
				pbObject.getMountingPoint());

		request.setAttribute(StringDecoder.decode(""), true);

		request.setAttribute(END_USER_NAME_KEY,
				pbObject.getEndUserName());
				
		request.setAttribute(END_USER_EMAIL_KEY,
				pbObject.getEndUserEmail());
				
		request.setAttribute(LINK_OBJECT_SESSION_KEY, pbObject);

		// The owner is passed on for notification only when notifications are on and the address
		// is non-blank after trimming. Otherwise a warning is logged.
		if (pbObject.isNotificationEnabled()) {
			// Notify only when a notification address is set
			if (pbObject.getNotificationAddress().trim().length() > 0) {
				request.setAttribute(NOTIFY_CREATOR_KEY,
						pbObject.getOwner());
			} else {
				PerfLog.log(PerfLog.WARN,
						this,
						StringDecoder.decode("")
								+ pbObject.getOwner() + StringDecoder.decode(""));
			}
		}

		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));

		PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode(""));
		// Here the page is rendered through the dispatcher instead of forward().
		dispatcher.dispatch(StringDecoder.decode(""), request, response);
	}
	
	/**
	 * Builds an error message from decoded fragments and passes both strings through
	 * FileUtils2.sanitize to forwardError. Afterwards it stores a value under
	 * DOWNLOAD_FOLDER_LOCATION_KEY.
	 */
	private void renderErrorPage() {

		StringDecoder.decode("");

		// 1024 is only the starting capacity. The buffer grows as fragments are appended.
		StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("")
				.append(StringDecoder.decode("")).append("").append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append("").append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""));

		this.forwardError(FileUtils2.sanitize(""), FileUtils2.sanitize(sb.toString()));

		// Once this session value is present, ensureDownloadLocation returns true at once and no
		// longer runs the license check.
		request.getSession().setAttribute(DOWNLOAD_FOLDER_LOCATION_KEY, StringDecoder.decode(""));
	}

	/**
	 * Builds the listing of the selected entries of a public link and forwards to the listing page.
	 * 
	 * @param link
	 * @param pbObject
	 */
	private void publishFolderEntries(String link, PublicLinkObject pbObject) {

		// Required variables
		List< Object > returnList = null;


		// Entries are resolved against the current path, not the mounting point. Each selected
		// name is trimmed and joined with SEPARATOR; for example, "/data/share" and " a.txt " give
		// "/data/share" + SEPARATOR + "a.txt".
		String mPoint = pbObject.getCurrentPath();

		// Retrieve the selected file names
		List< String > selectedFileNames = pbObject.getSelectedFileNames();

		returnList = new ArrayList<Object>( selectedFileNames.size() );

		// The loop index i is passed to FileListing as the entry's position. An entry whose
		// FileListing throws ServiceException is logged and left out, so positions in the list can
		// skip numbers.
		for (int i = 0; i < selectedFileNames.size(); i++) {
			File tempEntry = new File(mPoint + FileUtils2.SEPARATOR
					+ selectedFileNames.get(i).trim());		
			
			try {
				FileListing fl = new FileListing(request, tempEntry, pbObject.getMountingPoint(), i,
						pbObject.getOwner());
				
				// A directory among the entries sets a decoded flag attribute for the page.
				if(tempEntry.isDirectory()) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
								
				returnList.add(fl);
			} catch (ServiceException e) {
				// Just log it. Show nothing in the UI
				PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
			}

		}
		
		request.setAttribute(StringDecoder.decode(""), returnList);
		
		// The link's zip file is listed only when it exists on disk. It takes the position after
		// the last selected name; for example, three names give it position 3.
		File zipEntry = pbObject.getZipFile();
		if (zipEntry != null && zipEntry.exists()) {

			try {
				FileListing fl = new FileListing(request, zipEntry, pbObject.getMountingPoint(),
						selectedFileNames.size(), pbObject.getOwner());
				
				request.setAttribute(StringDecoder.decode(""), fl);
				
			} catch (ServiceException e) {
				PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		
		PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")
				+ link + StringDecoder.decode("") + returnList.size()
				+ StringDecoder.decode("") );
		
		// The page is forwarded first. The request is logged with code 19 and the entry count
		// after forward returns.
		forward(StringDecoder.decode(""));

		RequestLogger
				.getInstance()
				.logRequest(
						request,
						19,
						StringDecoder.decode("")
								+ returnList.size() + StringDecoder.decode("") + link);
	}

	/**
	 * Client is starting a quick share. Only an authenticated user may do so.
	 */
	private void startQuickShare() {

		// Only authentication status 1 may start a quick share. Any other status is redirected.
		if (dispatcher.getAuthenticationStatus() != 1) {
			// Not authenticated
			redirect("");
			return;
		}

		// When this parameter is present, all quick share session state is cleared, so a new
		// upload holder is created below.
		if (request.getParameter(StringDecoder.decode("")) != null) {

			// Clean up any session attributes
			request.getSession().removeAttribute("isQuickShare");
			request.getSession().removeAttribute("QSPubLinkHolder");
			request.getSession().removeAttribute("QSFolderName4Upload");
		}

		// Save it in the session
		request.getSession().setAttribute("isQuickShare", StringDecoder.decode(""));
		request.getSession().removeAttribute("QSPubLinkHolder");

		request.getSession().setAttribute("InhouseUserUploadingFileForQS", StringDecoder.decode(""));

		PublicLinkObject pbObject = (PublicLinkObject) request.getSession().getAttribute(
				"QSFolderName4Upload");

		// The upload holder is created with createQuickShareLink(user, true). It is the object
		// read by createFolderIfMissing and by the fallbacks in selectPublicLink and
		// openSelectedLink.
		if (pbObject == null) {
			pbObject = AccessGate.getInstance().createQuickShareLink(
					dispatcher.getLoggedInUser(), true);
			request.getSession().setAttribute("QSFolderName4Upload", pbObject);

		}
		// If the link mapping lookup fails, the page still gets an error message and an empty
		// mapping, and the forward below still happens.
		try {

			request.setAttribute( StringDecoder.decode(""), 
					AccessGate.getInstance().getLinkMapping( pbObject.getId()) );

		} catch (CodedException e) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));

			PerfLog.log(PerfLog.ERROR, this,
					StringDecoder.decode("") + e.getMessage());

			request.setAttribute(StringDecoder.decode(""), "");
		}

		request.setAttribute(StringDecoder.decode(""), pbObject.getExpiration());

		// When the system property "save.qs.meta.eagerly" matches the decoded value, the upload
		// folder is created now. Otherwise it can be created later through beforeResponse.
		if( System.getProperty("save.qs.meta.eagerly", "false").equals(StringDecoder.decode("")) ) {
			createFolderIfMissing();
		}
		
		forward(StringDecoder.decode(""));

	}
	
	/**
	 * Builds an archive of one of the link's files, chosen by index. The result is zipped into the
	 * temp folder and the folder view is shown again in the same request.
	 */
	private void downloadSharedFile() {

		String link = (String) request.getSession().getAttribute(SELECTED_LINK_ID_KEY);
		if (link == null) {
			forward(StringDecoder.decode(""));
			return;
		}

		PublicLinkObject pbObject = AccessGate.getInstance().findLink(link);
		if (pbObject == null) {
            return;
		}

		
		if (verifyLinkAccess(pbObject) ) {
			return;
		}


		// For example, a title of "../x/report.zip" becomes "report.zip".
		String fileTitle = request.getParameter(StringDecoder.decode(""));
		if ( fileTitle != null ) {
			// Keep only the name part so the archive stays inside the work folder
			fileTitle = new File( fileTitle ).getName();
		}
		
		File baseFile = new File( ArchiveBuilder.TEMP_FOLDER );
		// The index parameter goes through Integer.parseInt and then straight to List.get. It must
		// be a valid position in getFiles().
		int fileIndex = Integer.parseInt( request.getParameter(StringDecoder.decode("") ) );
		
		List< File > listing = pbObject.getFiles();
		File targetFile = listing.get( fileIndex );
		
		if ( !baseFile.exists() ) {
			baseFile.mkdirs();
		}
		
		// The archive name is the session id followed by the title. For example, session "ABC" and
		// title "r.zip" give "ABCr.zip" inside TEMP_FOLDER.
		File archiveName = new File( baseFile, request.getSession().getId() + "" + fileTitle );
		
		try {
			
			String parentFolder = pbObject.getMountingPoint();

			request.setAttribute( SHARED_FOLDER_NAME_KEY, trimTrailingSuffix( parentFolder ));
			
			// Because this attribute is set before the showSelectedLinkFolder call below, that
			// call skips the containsFolder check.
			request.setAttribute( DOWNLOADED_FOLDER_NAME_KEY, targetFile.getAbsolutePath() );		
			
			ArchiveBuilder built = new ArchiveBuilder();
			// cFileNames is null when the target is not a directory (see listFileNames).
			String[] cFileNames = listFileNames( targetFile );
			
			File archiveFile = built.buildArchive( request, pbObject.getMountingPoint(), targetFile, cFileNames, pbObject.getOwner() );				
			
            // The built archive path is zipped into archiveName. Any CodedException, IOException
            // or ServiceException below is logged, and no page is produced in that case.
            ZipUtil.zipDirectory( archiveFile.getAbsolutePath(), archiveName.getAbsolutePath() );
			

			RequestLogger.getInstance().logRequest(request, 9,
					StringDecoder.decode("") + fileTitle + StringDecoder.decode("") + archiveFile.getAbsolutePath());
			
			
			showSelectedLinkFolder();
			
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (ServiceException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
		}

		
	}
	
	/**
	 * If the location ends with the decoded suffix, exactly one character is dropped. Other
	 * locations come back unchanged, and null returns null.
	 */
	private String trimTrailingSuffix( String location ) {
		
		if ( location == null) {
			return null;
		}
		
		if ( location.endsWith(StringDecoder.decode("")) ) {
			return location.substring(0, location.length()-1);
		} else {
			return location;
		}
		
	}
	
	/**
	 * Quick share flags are cleared first, so a later openSelectedLink treats this as an ordinary
	 * link. A link known to AccessGate also clears the upload quick share flag.
	 */
	private void selectPublicLink(String link) {

		// No matter what, remove these attributes from the session
		request.getSession().removeAttribute("isQuickShare");
		request.getSession().removeAttribute("QSPubLinkHolder");

		
		PublicLinkObject pblinkObject = AccessGate.getInstance().findLink(link);
		
		// User may be doing file uploads. Search at QSFolderName4Upload.
		if (pblinkObject == null) {
			pblinkObject = (PublicLinkObject) request.getSession().getAttribute(
					"QSFolderName4Upload");
		} else {
			request.getSession().removeAttribute("isQuickShareForUploads");
		}

		// An unknown link is logged with code 17. The message depends on isSingleFileLink, and the
		// request is forwarded to a page.
		if (pblinkObject == null) {

			if (!AccessGate.getInstance().isSingleFileLink(link)) {
				RequestLogger.getInstance().logRequest(request,
						17,
						StringDecoder.decode(""));

			} else {
				RequestLogger.getInstance().logRequest(request,
						17,
						StringDecoder.decode(""));
			}

			PerfLog.log(PerfLog.DEBUG, this,
					StringDecoder.decode("") + link);
			forward(StringDecoder.decode(""));
            return;
		}

		
		// The link id is stored in the session only after access is granted.
		if (verifyLinkAccess(pblinkObject) ) {
			return;
		}

		
		// Save it in the session so that the server can load it whenever necessary
		request.getSession().setAttribute(SELECTED_LINK_ID_KEY, link);

		request.getSession().setAttribute(USER_NAME_SESSION_KEY, pblinkObject.getOwner());

		// Desktop client links set the QuickShareServlet version, forward and log code 18. All
		// other links go on to the entry listing.
		if (pblinkObject.isDesktopClient()) {

			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
					StringDecoder.decode("") + link
							+ StringDecoder.decode(""));

			QuickShareServlet.setVersion(StringDecoder.decode(""));

			forward(StringDecoder.decode(""));

			RequestLogger.getInstance().logRequest(request,
					18,
					StringDecoder.decode("") + link);

			return;
		}
		
		publishFolderEntries(link, pblinkObject);

	}
	
	/**
	 * HttpSession.setAttribute with a null value removes the attribute. A missing parameter
	 * therefore clears that stored detail, and hasEndUserInfo then no longer sees all three.
	 */
	private void storeEndUserInfo( String email, String fullName, String company ) {
		
		request.getSession().setAttribute("", email);
		request.getSession().setAttribute(END_USER_FULL_NAME_KEY, fullName);
		request.getSession().setAttribute(END_USER_COMPANY_KEY, company);		
		
	}
	
	/**
	 * Returns true when all three end user values are in the session. Otherwise it tries to
	 * restore them from the cookie.
	 */
	private boolean hasEndUserInfo() {
		
		// All three end user values already in the session?
		if ( request.getSession().getAttribute(END_USER_FULL_NAME_KEY) != null &&
				request.getSession().getAttribute(END_USER_COMPANY_KEY) != null &&
				request.getSession().getAttribute("") != null ) {
			
			return true;
		}
		
		/**
		 * Check if the client has provided the user info cookie. If so, then save it into the
		 * session
		 */
		
    	Cookie[] cookies = null;
    	// A request without cookies cannot restore the details.
    	if( null == (cookies = request.getCookies()) || cookies.length <= 0 ) {
    		return false;
    	}
        boolean gotCookie = false;
        
    	for( int i=0; i<cookies.length; i++ ) {
    		
    		if( !cookies[i].getName().equalsIgnoreCase(USER_INFO_COOKIE_NAME)) {
    			continue;
    		}
    		
    		try {
				String cookieValue = cookies[i].getValue();
								
				// Reverses buildUserInfoCookieValue: ByteCodec decoding, then reading as UTF-8,
				// then decryption with ENCRYPTION_KEY.
				cookieValue = FileCipher.decryptString(new String(ByteCodec.decode( 
		    					cookieValue.toCharArray()), "UTF-8" ), ENCRYPTION_KEY);
				
			    DocumentParser parser = new DocumentParser(cookieValue);
				String mEmail = parser.getValue( StringDecoder.decode(""));
				String mFullName = parser.getValue( StringDecoder.decode(""));
		    	String mCompany = parser.getValue( StringDecoder.decode(""));
				
				// All three fields must be present. The first cookie that has them is copied into
				// the session and the loop stops.
				if ( mEmail != null && mFullName != null && mCompany != null ) {
				
					gotCookie = true;
					
					storeEndUserInfo(mEmail, mFullName, mCompany);
				
					break;							
				}
			} catch (Exception e) {
				PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("")
						+ e.getMessage() );
			}
    		
    	}
    	
		return gotCookie;		
		
			
	}
	
	/**
	 * Returns false when it has already forwarded to an error page, which tells process() to stop.
	 */
	private boolean ensureDownloadLocation() {
		
		if (request.getSession().getAttribute(DOWNLOAD_FOLDER_LOCATION_KEY) != null) {
			return true;
		}
		
		int licenseFlag = new LicenseChecker().checkStatus(true);
		
		// License status 0 forwards to a coded error. Status 1 saves the requested address and
		// shows the error page. Any other status lets the request continue.
		if (licenseFlag == 0) {
			
			StringBuffer sb = new StringBuffer(1024);
			sb.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""));
			forwardError(StringDecoder.decode(""), sb.toString());

			return false;
		} else if (licenseFlag == 1) {
			request.getSession().setAttribute(ID_AFTER_BAIZTI_KEY, request.getParameter(""));
			renderErrorPage();
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * The submitted details are stored in the session before the opt-in parameter is checked, so
	 * the session is updated even when no cookie value is made.
	 */
	private String buildUserInfoCookieValue() {
		
		String fEmail = request.getParameter(StringDecoder.decode(""));
		String fUserName = request.getParameter(StringDecoder.decode(""));
		String fCompanyName = request.getParameter(StringDecoder.decode(""));
		
		storeEndUserInfo(fEmail, fUserName, fCompanyName);
		
		if ( request.getParameter(StringDecoder.decode("")) == null ) {
			return null;
		}
		
		
		Map<String,String> values = new HashMap<String,String>();
    	values.put(StringDecoder.decode(""), fEmail );
    	values.put(StringDecoder.decode(""), fCompanyName );
    	values.put(StringDecoder.decode(""), fUserName );
    	
    	// The three fields become a document. Its text is encrypted, then its UTF-8 bytes are
    	// encoded with ByteCodec. Any failure is logged and null is returned.
    	DocumentParser dp = new DocumentParser(values);
		String documentBody = dp.toString();
		
		try {
			
			String encr = FileCipher.encryptText( documentBody, ENCRYPTION_KEY );
			
			return new String(ByteCodec.encode( encr.getBytes("UTF-8") ));
			
		} catch (CodedException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage() );
		} catch (Exception e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getClass().getName() +
					StringDecoder.decode("") + e.getMessage() );
		}		
		
		
		return null;
		
	}
	
	/**
	 * Goes through selectPublicLink again with the saved id. That repeats the lookup, the access
	 * check and the quick share cleanup.
	 */
	private void reopenSelectedLink() {

		String link = (String) request.getSession().getAttribute(SELECTED_LINK_ID_KEY);
		if (link == null) {
			forward(StringDecoder.decode(""));
			return;
		}

		// Now go ahead and open the previously selected link
		selectPublicLink(link);

	}
	
	
	@Override
	protected void beforeResponse() {

		PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode(""));

		String link = null;
		// When the decoded parameter matches, the upload holder's folder is created before the
		// response.
		if ( (link = request.getParameter(StringDecoder.decode(""))) != null && link.equals(StringDecoder.decode(""))) {
			// Create the quick share upload folder
			createFolderIfMissing();
		}
		
	}

	/**
	 * Resolves the id with findDirectLink. A missing or disabled link is answered with not found.
	 * A found link becomes the session's selected link and its entries are listed.
	 */
	private void openLinkFromRequest( ) {
		
		
		final String link = request.getParameter("");
		
		final PublicLinkObject pbObject = AccessGate.getInstance().findDirectLink(link);
	
		if ( pbObject == null || pbObject.isDisabled() ) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")
					+ link );
			sendNotFound();
			return;
		}
		

		request.getSession().setAttribute(SELECTED_LINK_ID_KEY, link);
		publishFolderEntries(link, pbObject);
		
	}
	

	/**
	 * Reads the quick share holder left by openSelectedLink. It prepares its folder with
	 * prepareFolder(false) and forwards with the mapping and expiration. On CodedException it only
	 * logs.
	 */
	private void resumeQuickShare() {
		
		
		PublicLinkObject pbObject = (PublicLinkObject) request.getSession().getAttribute("QSPubLinkHolder");

		try {
			
			pbObject.prepareFolder( false );
			request.setAttribute( StringDecoder.decode(""),
					AccessGate.getInstance().getLinkMapping( pbObject.getId()) );
			request.setAttribute( StringDecoder.decode(""), pbObject.getExpiration());

			forward( StringDecoder.decode(""));
			
		} catch (CodedException e) {

			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")
					+ e.getMessage() );
			
		}
		
		
	}
	
    /**
     * Works only on the upload holder from startQuickShare. prepareFolder(true) runs only when the
     * upload folder does not exist yet.
     */
    private void createFolderIfMissing() {
    	
    	PublicLinkObject pbObject = (PublicLinkObject) request.getSession().getAttribute(
				"QSFolderName4Upload");
		
		if(pbObject == null) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
			return;
		}
		
		
		if(!pbObject.getUploadFolder().exists()) {
			
			if( PerfLog.isDebugEnabled(LOG_COMPONENT) ) {
				PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode("")
						+ pbObject.getUploadFolder() );
			}
			
			// Create the folder
			pbObject.prepareFolder(true);
		}		
    }
    
	private void showSelectedLinkFolder() {

		String link = (String) request.getSession().getAttribute(SELECTED_LINK_ID_KEY);
		if (link == null) {
			forward(StringDecoder.decode(""));
			return;
		}

		// Falls back to findDirectLink, so links opened through openLinkFromRequest also resolve
		// here.
		PublicLinkObject pbObject = AccessGate.getInstance().findLink(link);
		
		if( pbObject == null ) {
			pbObject = AccessGate.getInstance().findDirectLink(link);
		}
		
		if (pbObject == null) {
            return;
		}

		
		if (verifyLinkAccess(pbObject)) {
			return;
		}
		
		String selectedFolder = request.getParameter(StringDecoder.decode(""));
		
		// Was the folder selection sent encoded?
		if( request.getParameter(StringDecoder.decode("")) != null && 
				request.getParameter(StringDecoder.decode(""))
				.equals(StringDecoder.decode(""))) {
			
	    	try { 
	           selectedFolder = new String(ByteCodec.decode( selectedFolder.toCharArray()), "UTF-8" );
	    	} catch (UnsupportedEncodingException e) {
	          // Ignore it. UTF-8 is always supported
	    	} 
			
		} else {		
			selectedFolder = StringEscapeUtils.unescapeHtml(selectedFolder);
		}

		// A non-empty downloaded-folder attribute exists only when downloadSharedFile set it
		// earlier in the same request. Without it, the folder must belong to the link.
		boolean isEntryValid = request.getAttribute(DOWNLOADED_FOLDER_NAME_KEY)
				!= null
				&& request.getAttribute(DOWNLOADED_FOLDER_NAME_KEY)
						.toString().length() > 0;
		if ( !isEntryValid
				&& !pbObject.containsFolder(selectedFolder)) {
			// Illegal condition. No such entry exists.
			sendNotFound();
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")
					+ dumpAttributes()
					+ StringDecoder.decode("") + dumpSession()
					+ StringDecoder.decode("") + selectedFolder);

			return;
		}

		request.getSession().setAttribute("CurrentPathValue", pbObject.getCurrentPath());

		request.getSession().setAttribute("CurrentMountingPoint",
				pbObject.getMountingPoint());

		request.setAttribute(StringDecoder.decode(""), true);

		request.setAttribute(END_USER_NAME_KEY, pbObject.getEndUserName() );
				
		request.setAttribute(END_USER_EMAIL_KEY,
				pbObject.getEndUserEmail());
				

		if (pbObject.isNotificationEnabled()) {
			// Notify only when a notification address is set
			if (pbObject.getNotificationAddress().trim().length() > 0) {
				request.setAttribute(NOTIFY_CREATOR_KEY, pbObject.getOwner());
			} else {
				PerfLog.log(PerfLog.WARN,
						this,
						StringDecoder.decode("")
								+ pbObject.getOwner() + StringDecoder.decode(""));
			}
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		dispatcher.dispatch(StringDecoder.decode(""), request, response);

	}
	
	/**
	 * Sets a decoded attribute, runs the license gate, reads the parameters, then calls the first
	 * action branch that matches. Every path returns true.
	 */
	@Override
	public boolean process() {

		request.setAttribute( StringDecoder.decode(""),
				StringDecoder.decode(""));
		
        if( ! ensureDownloadLocation() ) {  

        	PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode(""));
            return true;
        }
        		

		String address = request.getParameter("");

		String action = request.getParameter(StringDecoder.decode(""));

		String password = request.getParameter("password");

		PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
				StringDecoder.decode("") + (action == null ? StringDecoder.decode("")
						: action));

		// Save it in the session
		if (password != null) {
			// Only the hash is kept. For example, "abc" is stored as "96354", and verifyLinkAccess
			// compares it as a string with "" + getPasswordHash().
			request.getSession().setAttribute(PASSWORD_KEY, "" + password.hashCode());
		}

		// If the request has no address, the one saved by ensureDownloadLocation is used.
		if (address == null && request.getSession().getAttribute(ID_AFTER_BAIZTI_KEY) != null) {
			address = (String) request.getSession().getAttribute(ID_AFTER_BAIZTI_KEY);
		}
		
		
		// System.setProperty changes the value for the whole JVM, not just this request. It is set
		// again on every call.
		if(SettingsStore.getInstance().getBoolean( "disableDragDropUpload" ) ) {
			System.setProperty(StringDecoder.decode(""), "false");
		} else {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		
		// Each branch compares the action with a decoded name. Only the first match runs, and with
		// no match the address or default page follows.
		if( action != null && action.equals(StringDecoder.decode(""))) {
			
			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, StringDecoder.decode(""));
			
			startQuickShare();

		} else if( action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			openLinkFromRequest();
			
		} else if( action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			reopenSelectedLink();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			openSelectedLink();

		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			showSelectedLinkFolder();

		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			sendEmptyOutput();

		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));

			downloadSharedFile();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			
			// With quick share active the holder is resumed. Otherwise the page is forwarded with
			// the selected link id, plus a flag when the upload quick share marker is set.
			if(request.getSession().getAttribute("isQuickShare") != null) {
				resumeQuickShare();	
			} else {
				
				if( request.getSession().getAttribute("isQuickShareForUploads") != null ) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				request.setAttribute("", request.getSession().getAttribute(SELECTED_LINK_ID_KEY));
				forward(StringDecoder.decode(""));
			}
			
		} else if (address != null) {

			PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT,
					StringDecoder.decode("") + address);
			selectPublicLink(address);
		} else {
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
		}

		return true;

	}

	
	/**
	 * Verifies the link access rights and forwards to the matching page when access is not
	 * granted yet.
	 * 
	 * @param pbObject
	 * @return If true, then access is restricted. Caller should abort all activity.
	 */
	private boolean verifyLinkAccess(final PublicLinkObject pbObject) {
		
		// Open-access links skip every check.
		if( pbObject.isOpenAccess() ) {
			return false;
		}
		

		// Do we already have the end user's info?
		boolean simpleMode = hasEndUserInfo();

		PerfLog.log(PerfLog.DEBUG, LOG_COMPONENT, simpleMode ? StringDecoder.decode("") : StringDecoder.decode(""));
		
		// When the setting is on and the end user details are unknown, a password link needs the
		// matching stored hash. A link without a password needs all three detail parameters. Both
		// grants write the cookie; anything else forwards to the form and returns true.
		if( SettingsStore.getInstance().getBoolean("") 
				&& !simpleMode ) {
		
			if( pbObject.getPasswordHash() != 0 ) {

				String isEntered = (String) request.getSession().getAttribute(PASSWORD_KEY);
				if (isEntered == null || !isEntered.equals("" + pbObject.getPasswordHash())) {

					request.setAttribute(StringDecoder.decode(""), 
							StringDecoder.decode(""));
					
				} else {
					
					addUserInfoCookie();
					
					return false;
					
				}
			
			} else {
						
				if ( request.getParameter(StringDecoder.decode("")) != null && 
						request.getParameter(StringDecoder.decode("")) != null &&
							request.getParameter(StringDecoder.decode("")) != null) {
									
					addUserInfoCookie();
					
					return false;
				}
				
			}

			request.setAttribute(StringDecoder.decode(""), "" + pbObject.isDesktopClient());
						
			forward(StringDecoder.decode(""));
						
			return true;				
			
			
		} else {
			
			// Otherwise only the password is checked. A missing or different hash forwards to the
			// password page, and true is returned.
			if( pbObject.getPasswordHash() != 0 ) {
				
				String isEntered = (String) request.getSession().getAttribute(PASSWORD_KEY);
				if (isEntered == null || !isEntered.equals("" + pbObject.getPasswordHash())) {

					forward(StringDecoder.decode(""));

					return true;
				}
				
			}
			
			return false; // No further processing needed. Allow user to continue
		}					
		
	}
		
}
