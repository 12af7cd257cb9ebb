/*
 * Edits site-scoped LoginSession records through one servlet whose action parameter picks a step.
 * initForm loads the RecordList2 for the normalized site root and forwards to the list; saving,
 * deleting and updating end back there. saveRecord validates uid and email, then inserts when no
 * key is given or updates an existing record. A record may be updated or deleted only when its
 * site is null or matches the current site root.
 */
package com.velronia.sradef.action;

import com.velronia.mail.attach.AddressUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.records.LoginSession;
import com.velronia.sradef.records.RecordList2;
import unnamed.StringDecoder;

import java.sql.SQLException;
import java.sql.Timestamp;

public class RecordEditAction extends BaseServlet {

	private void initForm () {
		String site = SiteManager.getInstance ().getSiteRoot (request);
		RecordList2 list = new RecordList2 (connection);
		
		try {
			// A SQLException is only logged; the list is still set and forwarded with whatever it
			// holds.
			list.load (ContentIncluder.normalizeValue (site));
		}
		catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
		}
		request.setAttribute (StringDecoder.decode(""), list);
			
		forward (StringDecoder.decode(""));
	}
	
	private void redirectToDownload () {
		String url = request.getParameter (StringDecoder.decode(""));
		// The raw url parameter is appended after the base URL and a fixed segment.
		String urlDL = AppConfig.getInstance ().getBaseUrl ()+ StringDecoder.decode("") + url;
		String target =  AppConfig.getInstance ().getBaseUrl ()+ StringDecoder.decode("");

		forwardWithDetails(StringDecoder.decode(""), urlDL, target);
	}

	private void saveRecord () {
		String uid = request.getParameter ("uid");
		String email = request.getParameter ("");
		boolean doNotify = request.getParameter (StringDecoder.decode("")) != null;
		String pkey = request.getParameter (StringDecoder.decode(""));
		
		// Prepare the flags: 2 is always set, 4 when notification is requested
		int flags = 2;
		if (doNotify) {
			// With notification requested the flags become 2 | 4 = 6; otherwise they stay 2.
			flags |= 4;
		}
		
		// Validate input
		StringBuffer sb = new StringBuffer ();
		if (uid == null || uid.trim ().length () == 0) {
			// Checks are independent, so one request can collect several messages.
			sb.append (StringDecoder.decode(""));
		}
		if (uid != null && !AddressUtils.isValidAddress (uid)) {
			sb.append (StringDecoder.decode(""));
		}
		if (email == null || email.trim ().length () == 0) {
			sb.append (StringDecoder.decode(""));
		}
		// Any message redisplays the submitted form and nothing is written.
		if(sb.length () > 0) {
			request.setAttribute (StringDecoder.decode(""), sb);
			showList ();
			return;
		}
		
		LoginSession bean = new LoginSession (connection);
		String site = SiteManager.getInstance ().getSiteRoot (request);
		
		// A blank key means insert; any other key must name an existing record.
		if (pkey == null || pkey.trim ().length () == 0) {
			// An insert operation
			bean.setFlags (flags);
			bean.setCreatedAt (new Timestamp (System.currentTimeMillis ()));
			bean.setUid (uid);
			bean.setEmail (email);
			// A blank site root is stored as null; site itself is assumed non-null.
			bean.setStatus (site.trim ().length () == 0 ? null :  site);
			bean.insert ();
			
		}
		else {
			// An update operation
			try {
				// A non-numeric key throws NumberFormatException; a missing record or one of
				// another site is skipped without error.
				if (bean.findById (new Integer (pkey)) &&
					(bean.getSite () == null || bean.getSite ().equalsIgnoreCase (site))) // Only records without a site or of the current site
				{
					bean.setFlags (flags);
					bean.setUid (uid);
					bean.setEmail (email);
					bean.update ();
					
				}
			}
			catch (NumberFormatException e) {
				forwardError (StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			catch (SQLException e) {
				PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
				sendDefaultError ();
				return;
			}
		}
		// Insert and update both return to the refreshed list.
		initForm();
	}
	
	private void showList () {
		// Copying the parameters lets the form show the values just entered next to the error
		// messages.
		copyParametersToAttributes (request, response);
		forward (StringDecoder.decode(""));
	}
	
	private void deleteRecord () {
		String pkey = request.getParameter (StringDecoder.decode(""));
		LoginSession bean;
		String site = SiteManager.getInstance ().getSiteRoot (request);
		
		try {
			bean = new LoginSession (connection);
			// Same site rule as saveRecord, compared ignoring case.
			if (bean.findById (new Integer (pkey)) &&
				(bean.getSite () == null || bean.getSite ().equalsIgnoreCase (site))) // Only records without a site or of the current site
			{
				bean.delete ();
				
			}
		}
		catch (NumberFormatException e) {
			forwardError (StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			sendDefaultError ();
			return;
		}
		
		initForm();
	}
	
	private void loadRecord () {
		String pkey = request.getParameter (StringDecoder.decode(""));
		LoginSession bean = new LoginSession (connection);
		String site = SiteManager.getInstance ().getSiteRoot (request);
		
		try {
			if (bean.findById (new Integer (pkey))) {
				// Load the object in the form for updates..
				if(bean.getSite () == null || // Records without a site
				   bean.getSite ().equals (site)) {	
					int flags = bean.getFlags ();
					request.setAttribute ("uid", bean.getUid ());
					request.setAttribute ("", bean.getEmail ());
					// Bit 4 drives the checkbox: flags 6 gives 6 & 4 = 4, so it is checked; flags
					// 2 gives 0 and an empty string.
					request.setAttribute (StringDecoder.decode(""),
					((flags & 4) > 0)
					? StringDecoder.decode(""):"");
					request.setAttribute (StringDecoder.decode(""), pkey);
					forward (StringDecoder.decode(""));
				}
				else {
					// A record of another site is refused and logged with the site and key.
					forwardError (StringDecoder.decode(""), StringDecoder.decode(""));
					PerfLog.log3 (PerfLog.ERROR, 
								  this, StringDecoder.decode("")+ site+StringDecoder.decode("") + pkey);
				}
			}
		}
		catch (NumberFormatException e) {
			forwardError (StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			sendDefaultError ();
			return;
		}
	}
	
	@Override
	public boolean process () {
		// Determine the stage..
		String action = request.getParameter (StringDecoder.decode(""));
		// A blank action shows the list; later tests use endsWith, and the first match wins.
		if (action == null || action.trim ().length () == 0) {
			initForm();
		}
		else if(action.equals (StringDecoder.decode(""))) {
			saveRecord ();
		}
		else if(action.endsWith (StringDecoder.decode(""))) {
			showList ();
		}
		else if(action.endsWith (StringDecoder.decode(""))) {
			loadRecord ();
		}
		else if(action.endsWith (StringDecoder.decode(""))) {
			redirectToDownload ();
		}
		else if(action.endsWith (StringDecoder.decode(""))) {
			deleteRecord ();
		}
	
		// Every branch returns false.
		return false;
	}
}
