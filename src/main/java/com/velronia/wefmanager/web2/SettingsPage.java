/*
 * Serves an admin settings page: process reads an action parameter and passes the request to one
 * handler. A handler may save SMTP, directory-server or quick-share settings, edit an address
 * list, switch per-user folders on or off, delete a shared file, or only display settings. Every
 * handler ends by filling request attributes and forwarding, mostly through
 * loadSettingsAttributes, loadDefaults or loadUsers, so each save is followed by a fresh read of
 * what was stored. Settings live in the SettingsStore singleton, which write paths change with put
 * or update and then persist with one save call. Quick-share state is split between bit 512 of the
 * stored flags and the directory at StoragePaths index 3.
 */
package com.velronia.wefmanager.web2;

import com.velronia.ldap.ConnectorFactory;
import com.velronia.ldap.ConnectorType;
import com.velronia.ldap.LdapService;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.mail.attach.VerificationCache;
import com.velronia.util.BitOps;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.attachments.AttachmentSaver;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.FolderInfo;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.ArchiveFileFilter;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.StoragePaths;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page action built on ActionBase; it declares no fields and works only through the inherited
 * request, response and forward.
 */
public class SettingsPage extends ActionBase {

	/**
	 * Runs the base processing first, then sets a title and page table, then compares the action
	 * parameter with each known value in turn. The first match runs its handler, and a null or
	 * unmatched action falls through to loadSettingsAttributes. Always returns true, whatever the
	 * handler did.
	 */
	@Override
	public boolean process() {
		super.process();
		setPageTitle(StringDecoder.decode(""));
		setTable(new String[][] { { "Home", StringDecoder.decode("") }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") } });
		String action = request.getParameter(StringDecoder.decode(""));
		
		// Each branch repeats the null check because equals is called on the parameter itself.
		if ( action != null && action.equals(StringDecoder.decode("")))
			saveSmtpSettings();
		else if (action != null && action.equals(StringDecoder.decode("")))
			saveAdSettings();
		else if (action != null && action.equals(StringDecoder.decode("")))
			loadAdGroups();
		else if (action != null && action.equals(StringDecoder.decode("")))
			loadUsers();
		else if (action != null && action.equals(StringDecoder.decode("")))
			enableUser();
		else if (action != null && action.equals(StringDecoder.decode("")))
			disableUser();
		else if (action != null && action.equals(StringDecoder.decode("")))
			saveAdminEmail();
		else if (action != null && action.equals(StringDecoder.decode("")))
			loadDefaults();
		else if (action != null && action.equals(StringDecoder.decode("")))
			saveQuickShare();
		else if (action != null && action.equals(StringDecoder.decode("")))
			deleteFile();
		else
			loadSettingsAttributes();
		return true;		
	}	

	/**
	 * Returns false and leaves an errorMsg attribute for the page when the address holds an angle
	 * bracket or lacks the required prefix. The bracket test runs first, so input failing both
	 * reports the bracket message. The caller must pass a non-null string, since indexOf is called
	 * on it directly.
	 */
	private boolean isValidEmail(String email) {
		if (email.indexOf('<') >=0 || email.indexOf('>') >= 0) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		if (!email.startsWith(StringDecoder.decode("")) ) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	/**
	 * Handles a removal and an addition in one request: an id parameter first removes a matching
	 * entry from the ArchiveFileFilter singleton, then a separate parameter triggers adding the
	 * email. Each change is saved on its own, so a removal stays persisted even if the following
	 * add fails validation. The sorted list is attached and the page forwarded whether or not
	 * anything changed.
	 */
	private void saveAdminEmail() {
		String id = request.getParameter("");
		// save runs only when remove returns true, so an unknown or absent id writes nothing.
		if (id != null && ArchiveFileFilter.getInstance().remove(id))  {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			ArchiveFileFilter.getInstance().save();
		}
		
		// Save a new record if requested.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			String email = request.getParameter(StringDecoder.decode(""));
			// A present trigger parameter with no email value gets a generic error; an invalid
			// value gets the message isValidEmail set.
			if (email != null) { 
				if (isValidEmail(email)) {
					ArchiveFileFilter.getInstance().add(email, true);
					ArchiveFileFilter.getInstance().save();
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			} else
				request.setAttribute("errorMsg", StringDecoder.decode(""));
		}
			
		request.setAttribute(StringDecoder.decode(""), ArchiveFileFilter.getInstance().toSortedList());
		forward(StringDecoder.decode(""));
	}

	/**
	 * Deletes one named file from the quick-share directory and then redisplays that page; a
	 * missing name goes straight to the redisplay.
	 */
	private void deleteFile() {
		String fileName = request.getParameter(StringDecoder.decode(""));
		if ( fileName != null) {
			String quickSharePath = StoragePaths.getInstance().getDirectoryPath(3);
			File file = new File(quickSharePath, fileName);
			// Both paths are compared after canonicalisation, so a name such as ../other that
			// resolves outside the directory is left alone and nothing is deleted.
			if (isInsideFolder(new File(quickSharePath), file))
				FileUtils2.deleteFile(file);
		}
		loadDefaults();
	}

	/**
	 * Compares canonical paths, which resolve . and .. segments and symbolic links, and appends a
	 * separator to the base so a sibling with a longer name cannot match. With base /data/qs, the
	 * file /data/qs2/a does not start with /data/qs/, so the result is false. The base folder
	 * itself also fails, because /data/qs lacks the trailing separator. Any IOException while
	 * resolving counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the quick-share on/off bit in flags, the directory, the number of days and the
	 * receive size limit. When the directory changes, existing files are copied to the new folder
	 * and the old folder deleted before any setting is stored, so the files already sit in the new
	 * folder if the store later throws. Every path ends in loadDefaults, which redisplays what is
	 * stored.
	 */
	private void saveQuickShare() {		
		// Check if the account limits it.
		if (new LicenseChecker().checkStatus(true) < 3) {
			SettingsStore.getInstance().setFlag(512L, true);
			SettingsStore.getInstance().save();
			takeValue();
			loadDefaults();
			return;
		}

		// Any value for this parameter, even an empty one, counts as enabled; only its absence
		// disables.
		boolean quickShareDisabled = request.getParameter(StringDecoder.decode("")) == null;
		String quickShareDirectory = request.getParameter(StringDecoder.decode(""));
		// 15 is also the default loadDefaults shows when numDaysQuickShare is not stored.
		int numberOfDays 		   = FileUtils2.parseInt(request.getParameter(StringDecoder.decode("")), 15);
		String oldQuickShareDir = StoragePaths.getInstance().getDirectory(3).getAbsolutePath();
		// The current flags are read so the set or clear below is applied to their stored value
		// rather than to zero, keeping other bits such as 256, which loadSettingsAttributes tests.
		long flags = SettingsStore.getInstance().getLong("flags", 0L);
		if (quickShareDisabled ) {			
			flags=BitOps.setLongBits(flags, 512L);
		} else {
			flags=BitOps.clearLongBits(flags, 512L);
		}
		
		// Update files in the QuickShare directory if needed.
		File oldFolder = new File(oldQuickShareDir); 
		File newFolder = new File(quickShareDirectory);
		// File.equals compares the path names as written, not canonical paths, so the move runs
		// whenever the submitted text differs from the current absolute path.
		if (!oldFolder.equals(newFolder)) {
			if (!newFolder.exists()) {
				// When the new folder cannot be created the method returns before copying or
				// saving, leaving the old folder and every stored setting as they were.
				if (!newFolder.mkdirs()) {
					request.setAttribute("errorMsg", StringDecoder.decode(""));
					loadDefaults();
					return;
				}				
			}
			// The copy precedes deletion of the old folder; reversing the two steps would lose the
			// files.
			FileUtils.copyFolder(oldFolder, newFolder, new ArrayList<>());
			FileUtils.deleteFolder(oldFolder);
		}	
		
		try {
			String error = null;
			String maxSizeForQSReceiving = request.getParameter(StringDecoder.decode(""));
			// A size that parses to zero or less is replaced by a default text and an error is
			// kept. The settings are still saved, and the error is shown instead of the success
			// message.
			long l = FileUtils2.parseSize(maxSizeForQSReceiving);
			if ( l <= 0) {
				maxSizeForQSReceiving = StringDecoder.decode("");
				error = StringDecoder.decode("");
			}
			
			// put writes every key whether or not it changed, unlike saveSmtpSettings, which
			// checks isSame first; the one save call after the four puts persists them.
			SettingsStore.getInstance().put("numDaysQuickShare",	  Integer.toString(numberOfDays), 			(short) 2);
			SettingsStore.getInstance().put("qsPath", 	  quickShareDirectory,  					(short) 1);
			SettingsStore.getInstance().put("flags", 					  Long.toString(flags),  					(short) 2);
			SettingsStore.getInstance().put("maxSizeForQSReceiving",   maxSizeForQSReceiving, 					(short) 1);
			SettingsStore.getInstance().save();
			if (error == null)
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			else
				request.setAttribute("errorMsg", error);
		} catch (ServiceException e) {
			// A store failure is only logged here, with no page message; loadDefaults then shows
			// whatever the store holds.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		loadDefaults();
	}
	
	/**
	 * Returns false, after a warning log, when the stored smtpServer is localhost or a local
	 * address and the stored inbound port equals the submitted one. For example, smtpServer
	 * localhost with stored port 25 and submitted 25 gives false, while submitted 2525 gives true.
	 * A system property, defaulting to false, skips the check and returns true when it matches a
	 * particular value.
	 */
	private boolean validateSmtpServer(int inboundSmtpPort) {
		String checkForSMTPServer = System.getProperty(StringDecoder.decode(""), "false");
		if (checkForSMTPServer.equalsIgnoreCase(StringDecoder.decode("")))
			return true;
		int oldInboundSmtpPort = SettingsStore.getInstance().getInt("", 0);
		String smtpServer = SettingsStore.getInstance().getString("smtpServer", "");
		if ((smtpServer.equalsIgnoreCase("localhost") || NetworkUtils.isLocalAddress(smtpServer)) && oldInboundSmtpPort == inboundSmtpPort) {
			String m = StringDecoder.decode("") + smtpServer + StringDecoder.decode("");
			PerfLog.log3(PerfLog.WARN, this, m);
			return false;
		}
		return true;
	}

	/**
	 * Reads the SMTP and delegated-authentication fields, fills in blanks, may reject the
	 * submission through validateSmtpServer, then updates only keys whose value differs and saves
	 * once. It sums the three inbound ports before the update and again after the save, restarting
	 * the attachment saver when the sum changed. The form is redisplayed through
	 * loadSettingsAttributes on every path.
	 */
	private void saveSmtpSettings() {
		String inboundSmtpBindingIP = request.getParameter("inboundSmtpBindingIP");
		String inboundSmtpPort = request.getParameter("inboundSmtpPort");
		String inboundSmtpPort2 = request.getParameter("inboundSmtpPort2");
		String inboundSmtpPortSSL = request.getParameter("inboundSmtpPortSSL");
		// Blank or missing ports become "0", the same default loadSettingsAttributes shows for an
		// unset port.
		if (inboundSmtpPort == null || inboundSmtpPort.isEmpty())
			inboundSmtpPort = "0";
		if (inboundSmtpPort2 == null || inboundSmtpPort2.isEmpty())
			inboundSmtpPort2 = "0";
		if (inboundSmtpPortSSL == null || inboundSmtpPortSSL.isEmpty())
			inboundSmtpPortSSL = "0";
		String useSmartHost = request.getParameter("useSmartHost");
		String minEmailSizeForSmtp = request.getParameter("minEmailSizeForSmtp");
		boolean inboundSmtpIsOpenRelay = request.getParameter(StringDecoder.decode("")) != null;
		boolean useSsl = request.getParameter("") != null;
		boolean addHtmlLinkAsMimeAttachment = request.getParameter("addHtmlLinkAsMimeAttachment") != null;
		String authDelegateEncType = request.getParameter("authDelegateEncType");
		String authDelegateHost = request.getParameter("authDelegateHost");
		String authDelegatePort = request.getParameter("authDelegatePort");
		String XeamsIP = request.getParameter(StringDecoder.decode(""));
		int inboundSmtpEncType = 0;
		try {
			// An unparsable encryption type is logged and replaced by 7 instead of rejecting the
			// request.
			inboundSmtpEncType = Integer.parseInt(request.getParameter(""));
		} catch (NumberFormatException e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			inboundSmtpEncType = 7;
		}

		// A binding address equal to one fixed value is stored as an empty string.
		if (inboundSmtpBindingIP.equals(StringDecoder.decode("")))
			inboundSmtpBindingIP = "";
		int port = 0;
		// A non-numeric main port only sets a message: port stays 0 for the check below, and the
		// submitted text is still stored later.
		try {  
			port = Integer.parseInt(inboundSmtpPort); 
		} catch (NumberFormatException e) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// The local-server check runs only for one value of useSmartHost; on failure the form is
		// redisplayed and the method returns before writing anything.
		if (useSmartHost.equals(StringDecoder.decode(""))) {
			if (!validateSmtpServer(port)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				loadSettingsAttributes();
				return;
			}
		}

		// A non-numeric delegation port is stored as "0" with a message, which also keeps the
		// Integer.parseInt call below from failing on it.
		if (!FileUtils2.isNumber(authDelegatePort)) {
			authDelegatePort = "0";
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		/* save the settings */
		int portTotal = SettingsStore.getInstance().getInt("inboundSmtpPort", 0) +  
			SettingsStore.getInstance().getInt("inboundSmtpPort2", 0) + 
			SettingsStore.getInstance().getInt("inboundSmtpPortSSL", 0);
		// portTotal, taken just above before any update, is the sum of the three stored ports, for
		// example 25 + 587 + 465 = 1077; the same sum is taken after the save to detect a port
		// change.
		try {					
			// Each key is written only when isSame reports a difference, so unchanged settings are
			// not rewritten.
			if (!SettingsStore.getInstance().isSame("authDelegateEncType", authDelegateEncType)) 
				SettingsStore.getInstance().update("authDelegateEncType", authDelegateEncType, (short) 2);
			if (!SettingsStore.getInstance().isSame("authDelegateHost", authDelegateHost)) 
				SettingsStore.getInstance().update("authDelegateHost", authDelegateHost, (short) 1);
			if (!SettingsStore.getInstance().isSame("authDelegatePort", authDelegatePort)) 
				SettingsStore.getInstance().update("authDelegatePort", authDelegatePort, (short) 2);
			
			// The verification cache takes the submitted values before the store is saved, so a
			// ServiceException from a later update or from save leaves the cache already using
			// them.
			VerificationCache.getInstance().configure(authDelegateHost, Integer.parseInt(authDelegatePort), Integer.parseInt(authDelegateEncType));
			
			if (!SettingsStore.getInstance().isSame("inboundSmtpBindingIP", inboundSmtpBindingIP)) 
				SettingsStore.getInstance().update("inboundSmtpBindingIP", inboundSmtpBindingIP, (short) 1);
			if (!SettingsStore.getInstance().isSame("inboundSmtpPort", inboundSmtpPort)) 
				SettingsStore.getInstance().update("inboundSmtpPort", inboundSmtpPort, (short) 2);
			if (!SettingsStore.getInstance().isSame("inboundSmtpPort2", inboundSmtpPort2)) 
				SettingsStore.getInstance().update("inboundSmtpPort2", inboundSmtpPort2, (short) 2);
			if (!SettingsStore.getInstance().isSame("inboundSmtpPortSSL", inboundSmtpPortSSL)) 
				SettingsStore.getInstance().update("inboundSmtpPortSSL", inboundSmtpPortSSL, (short) 2);
			if (!SettingsStore.getInstance().isSame("useSmartHost", useSmartHost)) 
				SettingsStore.getInstance().update("useSmartHost", useSmartHost, (short) 4);
			if (!SettingsStore.getInstance().isSame("addHtmlLinkAsMimeAttachment", "" + addHtmlLinkAsMimeAttachment)) 
				SettingsStore.getInstance().update("addHtmlLinkAsMimeAttachment", "" + addHtmlLinkAsMimeAttachment, (short) 4);			
			if (!SettingsStore.getInstance().isSame("inboundSmtpIsOpenRelay", "" + inboundSmtpIsOpenRelay)) 
				SettingsStore.getInstance().update("inboundSmtpIsOpenRelay", "" + inboundSmtpIsOpenRelay, (short) 4);
			if (!SettingsStore.getInstance().isSame("", "" + useSsl)) 
				SettingsStore.getInstance().update("", "" + useSsl, (short) 4);
			if (!SettingsStore.getInstance().isSame("", "" + inboundSmtpEncType))
				SettingsStore.getInstance().update("", "" + inboundSmtpEncType, (short) 2);
			if (!SettingsStore.getInstance().isSame("minEmailSizeForSmtp", minEmailSizeForSmtp)) 
				SettingsStore.getInstance().update("minEmailSizeForSmtp", minEmailSizeForSmtp, (short) 1);
			if (!SettingsStore.getInstance().isSame("XeamsIP", XeamsIP)) 
				SettingsStore.getInstance().update("XeamsIP", XeamsIP, (short) 1);
			SettingsStore.getInstance().save();
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			// Has the port changed? If so, restart the attachment saver.
			int nowPortTotal = SettingsStore.getInstance().getInt("inboundSmtpPort", 0) + 
				SettingsStore.getInstance().getInt("inboundSmtpPort2", 0) + 
				SettingsStore.getInstance().getInt("inboundSmtpPortSSL", 0);
			// A restart happens only when the sum differs: changing 25 to 2525 with the other
			// ports at 0 moves the sum from 25 to 2525, so stopServers runs and then initQueues,
			// in that order.
			if (portTotal != nowPortTotal) {
				AttachmentSaver.getInstance().stopServers();
				AttachmentSaver.getInstance().initQueues();
			}
		} catch (ServiceException e) {
			// Updates written before the failure are not rolled back here; the error is logged and
			// a message set.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		loadSettingsAttributes();
	}

	/**
	 * Stores the directory-server settings with put for every key, changed or not, then saves
	 * once. Missing attribute fields become empty strings and a missing type gets a default, so
	 * put never receives null for those four. The domain is kept only for one ldapType value and
	 * blanked for any other. A license level below 3 does not block the save; it only adds a
	 * message afterwards.
	 */
	private void saveAdSettings() {
		String adHost = request.getParameter("adHost");
		String adDomain = request.getParameter("adDomain");
		String adHomePath = request.getParameter("");
		String adMemberOf = request.getParameter("adMemberOf");
		String ldapType = request.getParameter("ldapType");
		String uofilter = request.getParameter("uofilter");
		String unattr = request.getParameter("unattr");
		String rdnattr = request.getParameter("rdnattr");
		if (ldapType == null)
			ldapType = StringDecoder.decode("");
		if (uofilter == null)
			uofilter = "";
		if (unattr == null)
			unattr = "";
		if (rdnattr == null)
			rdnattr = "";
		// Presence of the parameter, with any value, means enabled.
		boolean adEnabled = request.getParameter(StringDecoder.decode("")) != null;
		
		/* save the settings */
		try {
			if (!ldapType.equals(StringDecoder.decode("")))
				adDomain = "";
			SettingsStore.getInstance().put("adDomain", adDomain, (short) 1);
			SettingsStore.getInstance().put("", adHomePath, (short) 1);
			SettingsStore.getInstance().put("adEnabled", "" + adEnabled, (short) 4);
			SettingsStore.getInstance().put("adHost", adHost, (short) 1);
			SettingsStore.getInstance().put("adMemberOf", adMemberOf, (short) 1);
			SettingsStore.getInstance().put("ldapUOFilter", uofilter, (short) 1);
			SettingsStore.getInstance().put("ldapUserRDNAttr", rdnattr, (short) 1);
			SettingsStore.getInstance().put("ldapUserNameAttr", unattr, (short) 1);
			SettingsStore.getInstance().put("ldapType", ldapType, (short) 1);
			SettingsStore.getInstance().save();
			if (LicenseLimits.getInstance().getLicenseLevel() < 3) 
				request.setAttribute(StringDecoder.decode(""), FileUtils2.formatMessage(StringDecoder.decode("")));
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		loadSettingsAttributes();
	}

	/**
	 * Loads the values for the text fields as well as for HTML select controls
	 */
	private void loadSettingsAttributes() {
		// Reads settings from the store into request attributes for the form and forwards once at
		// the end, without writing the store. Most switches are mapped to one fixed string when on
		// and to an empty string otherwise.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), BrandingSettings.getInstance().getDataDir().getAbsolutePath());
		request.setAttribute("publicIPForUrl", SettingsStore.getInstance().getString("publicIPForUrl", ""));
		request.setAttribute("privateIPForUrl", SettingsStore.getInstance().getString("privateIPForUrl", ""));
		request.setAttribute("inboundSmtpBindingIP", SettingsStore.getInstance().getString("inboundSmtpBindingIP", ""));
		request.setAttribute("inboundSmtpPort",  SettingsStore.getInstance().getString("inboundSmtpPort",  "0"));
		request.setAttribute("inboundSmtpPort2",  SettingsStore.getInstance().getString("inboundSmtpPort2",  "0"));
		request.setAttribute("inboundSmtpPortSSL",  SettingsStore.getInstance().getString("inboundSmtpPortSSL",  "0"));	
		request.setAttribute("httpIP", NetworkUtils.formatAddress(SettingsStore.getInstance().getValue("httpIP")));
		// This overwrites the raw inboundSmtpBindingIP attribute set above, so the page receives
		// the formatted address.
		request.setAttribute("inboundSmtpBindingIP", NetworkUtils.formatAddress(SettingsStore.getInstance().getValue("inboundSmtpBindingIP")));
		request.setAttribute(StringDecoder.decode(""),  SettingsStore.getInstance().getString("smtpServer", ""));
		request.setAttribute("",  SettingsStore.getInstance().getString("", StringDecoder.decode("")));
		request.setAttribute("minEmailSizeForSmtp",  SettingsStore.getInstance().getString("minEmailSizeForSmtp", ""));
		// Each block below compares the stored text case-insensitively with one value and turns it
		// into a display string or an empty string.
		String s = SettingsStore.getInstance().getString("useSSLForPublicLinks", StringDecoder.decode(""));
		if (s.equalsIgnoreCase(StringDecoder.decode("")))
			s = StringDecoder.decode("");
		else
			s = "";
		request.setAttribute("useSSLForPublicLinks", s);
		
		String s2 = SettingsStore.getInstance().getString("enablePublicLinks", StringDecoder.decode(""));
		if (s2.equalsIgnoreCase(StringDecoder.decode("")))
			s2 = StringDecoder.decode("");
		else
			s2 = "";
		request.setAttribute("enablePublicLinks", s2);
		
		String s3 = SettingsStore.getInstance().getString("", "false");
		if (s3.equalsIgnoreCase(StringDecoder.decode("")))
			s3 = StringDecoder.decode(""); 
		else
			s3 = "";
		request.setAttribute(StringDecoder.decode(""), s3);		
		
		String allowBrowserSwitching = SettingsStore.getInstance().getString("allowBrowserSwitching", StringDecoder.decode(""));
		if (allowBrowserSwitching.equalsIgnoreCase(StringDecoder.decode("")))
			allowBrowserSwitching = StringDecoder.decode("");
		else
			allowBrowserSwitching = "";
		request.setAttribute("allowBrowserSwitching", allowBrowserSwitching);
		
		String enableNotes = SettingsStore.getInstance().getString("enableNotes", StringDecoder.decode(""));
		if (enableNotes.equalsIgnoreCase(StringDecoder.decode("")))
			enableNotes = StringDecoder.decode("");
		else
			enableNotes = "";
		request.setAttribute("enableNotes", enableNotes);
		
		String allowSubDirs4PublicFolders = SettingsStore.getInstance().getString("allowSubDirs4PublicFolders", StringDecoder.decode(""));
		if (allowSubDirs4PublicFolders.equalsIgnoreCase(StringDecoder.decode("")))
			allowSubDirs4PublicFolders = StringDecoder.decode("");
		else
			allowSubDirs4PublicFolders = "";
		request.setAttribute("allowSubDirs4PublicFolders", allowSubDirs4PublicFolders);
		
		s = SettingsStore.getInstance().getBoolean("") ? StringDecoder.decode("") : "";
		request.setAttribute("", s);

		s = SettingsStore.getInstance().getBoolean("addHtmlLinkAsMimeAttachment") ? StringDecoder.decode("") : "";
		request.setAttribute("addHtmlLinkAsMimeAttachment", s);
		
		s = SettingsStore.getInstance().getString("overwriteExistingFileWhenUploading", "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), s);
		
		s = SettingsStore.getInstance().getBoolean("fileLockingEnabled") ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), s);
		
		/* Auto restart */
		s = SettingsStore.getInstance().getBoolean("autoRestart") ? StringDecoder.decode("") : "";
		request.setAttribute("autoRestart", s);
		
		/* Auto update */
		s = SettingsStore.getInstance().hasKey("AutoUpdate") ? (SettingsStore.getInstance().getBoolean("AutoUpdate") ? StringDecoder.decode("") : "") : StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), s);
		
		/* Intro Video */
		s = SettingsStore.getInstance().hasKey("showIntroVideo") ? (SettingsStore.getInstance().getBoolean("showIntroVideo") ? StringDecoder.decode("") : "") : StringDecoder.decode("");
		request.setAttribute("showIntroVideo", s);		
		
		// Bit 256 of flags is read here; saveQuickShare writes the flags back after changing only
		// bit 512.
		s = BitOps.isLongBitSet(SettingsStore.getInstance().getLong("flags", 0L), 256L) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), s);

		/* Drag and drop update */
		String dragAndDrop = SettingsStore.getInstance().getString("disableDragDropUpload","false");
		// The stored setting is a disable switch, so the mapping is inverted: only a stored false,
		// in any letter case, gives the non-empty string.
		s = dragAndDrop.equalsIgnoreCase("false") ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), s);
		
		/* Authentication Delegation Settings */
		s = SettingsStore.getInstance().getInt("authDelegateEncType", 0) + "";
		request.setAttribute("authDelegateEncType", s);
		s = SettingsStore.getInstance().getString("authDelegateHost", "");
		request.setAttribute("authDelegateHost", s);
		s = SettingsStore.getInstance().getInt("authDelegatePort", 0) + "";
		request.setAttribute("authDelegatePort", s);
		/* XeamsIP address */
		s = SettingsStore.getInstance().getString("XeamsIP","");
		request.setAttribute(StringDecoder.decode(""), s);
		
		s = SettingsStore.getInstance().getString("","");
		request.setAttribute("", s);
		
		s = SettingsStore.getInstance().getString("adHost", "");
		request.setAttribute("adHost", s);
		s = SettingsStore.getInstance().getString("adDomain", "");
		request.setAttribute("adDomain", s);
		s = SettingsStore.getInstance().getString("userHomeRoot", "");
		request.setAttribute(StringDecoder.decode(""), s);
		s = SettingsStore.getInstance().getString("adMemberOf", "");
		request.setAttribute("adMemberOf", s);
		s=SettingsStore.getInstance().getString("adEnabled", "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), s);

		s = SettingsStore.getInstance().getString("ldapType", StringDecoder.decode(""));
		request.setAttribute("ldapType", s);
		s = SettingsStore.getInstance().getString("ldapUserNameAttr", "");
		request.setAttribute("unattr", s);
		s = SettingsStore.getInstance().getString("ldapUserRDNAttr", "");
		request.setAttribute("rdnattr", s);
		s = SettingsStore.getInstance().getString("ldapUOFilter", "");
		request.setAttribute("uofilter", s);
		s = SettingsStore.getInstance().getInt("acdHomeDir", 0) + "";
		request.setAttribute(StringDecoder.decode(""), s);
		
		if (SettingsStore.getInstance().getBoolean("autoUpdateTemplate4TB")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (LicenseLimits.getInstance().isLevelAtLeast3() ) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		
		// A missing useSmartHost counts the same as true; then the attribute pair chosen depends
		// on whether smtpServer is blank after trimming.
		if (SettingsStore.getInstance().getString("useSmartHost", "").equals("") || SettingsStore.getInstance().getBoolean("useSmartHost")) {
			if (SettingsStore.getInstance().getValue("smtpServer").trim().length() > 0) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		if (SettingsStore.getInstance().getBoolean("inboundSmtpIsOpenRelay")) 
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else
			request.setAttribute(StringDecoder.decode(""), "");
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		forward(StringDecoder.decode(""));
	}

	/**
	 * Asks the directory server at the stored adHost for a list, builds one string by wrapping
	 * each entry between fixed pieces of text, and forwards. With no host, no entries or a
	 * CodedException it sets a message instead. Each path forwards exactly once, since both early
	 * exits return right after their own forward.
	 */
	private void loadAdGroups() {
		if (SettingsStore.getInstance().getString("adHost", "").equals("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return;
		}
		String connectorURL = SettingsStore.getInstance().getValue("adHost");
		// A new LDAP connector is taken from the factory on each call.
		LdapService ldap = ConnectorFactory.getInstance().createConnector(ConnectorType.LDAP);
		try {
			List<String> al = ldap.listMembers(connectorURL);
			// A null list is handled the same as an empty one.
			if (al == null || al.size() == 0) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				forward(StringDecoder.decode(""));
				return;
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			for (int i=0; i<al.size(); i++)
				sb.append(StringDecoder.decode("")).append(al.get(i)).append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			
			request.setAttribute(StringDecoder.decode(""), sb.toString());
			
		} catch (CodedException az) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + az.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		forward(StringDecoder.decode(""));
	}
	
	/**
	 * Lists only the enabled folders from ItemRegistry, in registry order, under the users
	 * attribute, with the public-links setting alongside.
	 */
	private void loadUsers() {
		request.setAttribute("enablePublicLinks", SettingsStore.getInstance().getString("enablePublicLinks", StringDecoder.decode("")));
		
		List<CacheFolder> listOfAllFolders = ItemRegistry.getInstance().getFolders();
		// The capacity is only a size hint: 10 folders give 10/2+2 = 7, and the list grows if more
		// are enabled.
		List<CacheFolder> listOfEnabledFolders = new ArrayList<CacheFolder>(listOfAllFolders.size()/2+2);
		for (int i=0; i<listOfAllFolders.size(); i++) {
			if (listOfAllFolders.get(i).isEnabled())
				listOfEnabledFolders.add(listOfAllFolders.get(i));
		}
		request.setAttribute("users", listOfEnabledFolders);
		forward(StringDecoder.decode(""));
	}
	
	/**
	 * Looks up the folder by the submitted user name; an unknown name sets a message and still
	 * shows the list. The registry is saved only when the state changes, so enabling an already
	 * enabled folder writes nothing.
	 */
	private void enableUser() {
		String userName = request.getParameter(StringDecoder.decode(""));
		CacheFolder cf = ItemRegistry.getInstance().getFolder(userName);
		if (cf == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			loadUsers();
			return;
		}
		if (!cf.isEnabled()) {
			cf.setEnabled(true);
			ItemRegistry itemRegistry =  ItemRegistry.getInstance();
			itemRegistry.save();
		}
		loadUsers();
	}
	
	/**
	 * Works like enableUser in reverse, and puts the unknown user name inside its error message.
	 */
	private void disableUser() {
		String userName = request.getParameter(StringDecoder.decode(""));
		CacheFolder cf = ItemRegistry.getInstance().getFolder(userName);
		if (cf == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + userName + StringDecoder.decode(""));
			loadUsers();
			return;
		}
		if (cf.isEnabled()) {
			cf.setEnabled(false);
			ItemRegistry itemRegistry =  ItemRegistry.getInstance();
			itemRegistry.save();
		}
		loadUsers();
	}
	
	/**
	 * Renders the quick-share page: its own title and table, the on state from bit 512 of flags
	 * (clear means on), the current directory, the days (default 15), the size limit and the file
	 * list. When the license checker reports below 3 an extra attribute is set, the same condition
	 * under which saveQuickShare ignores submitted values.
	 */
	private void loadDefaults() {
		setPageTitle(StringDecoder.decode(""));
		setTable(new String[][] { { "Home", StringDecoder.decode("") }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode(""), } });
		long flag = SettingsStore.getInstance().getLong("flags", 0L);
		boolean isEnabled = !BitOps.isLongBitSet(flag, 512L);
		String enabled = isEnabled ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), enabled);
		request.setAttribute(StringDecoder.decode(""), StoragePaths.getInstance().getDirectory(3).getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), "" + SettingsStore.getInstance().getInt("numDaysQuickShare", 15));
		request.setAttribute(StringDecoder.decode(""), SettingsStore.getInstance().getString("maxSizeForQSReceiving", StringDecoder.decode("")));
		if (new LicenseChecker().checkStatus(true) < 3) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		request.setAttribute(StringDecoder.decode(""), listQuickShareFiles());		
		forward(StringDecoder.decode(""));
	}

	/**
	 * Returns one FolderInfo per entry of the quick-share directory, in whatever order listFiles
	 * gives, which Java does not define. A missing path or a plain file gives an empty list. An
	 * entry whose FolderInfo constructor throws ServiceException is logged at info level and left
	 * out, so one bad entry does not fail the page.
	 */
	private List<FolderInfo> listQuickShareFiles() {
		List<FolderInfo> filesList = new ArrayList<FolderInfo>();
		
		File tmpDir = new File(StoragePaths.getInstance().getDirectoryPath(3));
		if (!tmpDir.exists() || !tmpDir.isDirectory())
			return filesList;
		File[] listOfFiles = tmpDir.listFiles();
        for (File file : listOfFiles) {
        	try {
        		FolderInfo fileInfo=new FolderInfo(file);
        		filesList.add(fileInfo);
        	} catch (ServiceException se) {
        		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + se.getMessage());
        	}
        }
		return filesList;
	}
}
