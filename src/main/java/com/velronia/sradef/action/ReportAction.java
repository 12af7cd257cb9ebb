/*
 * Serves either a report listing page or, when the action parameter matches, an exported document.
 * The listing path runs a SimpleStore query chosen by context mode and site root. It then puts the
 * store and the profile list from ReportDataSource into the request and forwards. The export path
 * appends one entry for each NameQuery row that passes a folder filter, then one for each profile.
 * Every entry path is prefixed by the request info.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.build.ReportDataSource;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.records.NameQuery;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.records.SimpleStore;
import com.velronia.sradef.api.ProfileRecord;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.FormatUtils;
import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ReportAction extends BaseServlet {

	@Override
	@SuppressWarnings("unchecked")
	public boolean process() {
			
		String context = SiteManager.getInstance ().getSiteRoot (request);
		
		// 
		// Export request: write the built content directly
		// 
		String action = request.getParameter (StringDecoder.decode (""));
		// The match ignores case, and an export skips the store query and the forward entirely.
		if (action != null && action.equalsIgnoreCase (StringDecoder.decode (""))) {
			sendContent (buildReport (context));
			return true;
		}
		
		SimpleStore ss = new SimpleStore (connection);
		try {
			// There are three query cases: context mode off, context mode on with an empty site
			// root, and context mode on with the root placed between two fragments.
			if (AppConfig.getInstance ().isContextEnabled ()) { 
				if (context == null || context.length () == 0)
					ss.query (StringDecoder.decode (""));
				else
					ss.query (StringDecoder.decode ("") + context + StringDecoder.decode (""));
			} else
				ss.query (StringDecoder.decode (""));
		} catch (SQLException se) {
			// On an SQL failure a default error is sent and nothing is forwarded.
			PerfLog.log (PerfLog.ERROR, this, se.getMessage(), se);
			sendDefaultError ();
			return true;
		}
		
		List reports =  ReportDataSource.getInstance ().listProfiles (request, context);
		request.setAttribute (StringDecoder.decode (""), ss);
		request.setAttribute (StringDecoder.decode (""), reports);
		
		forward (StringDecoder.decode (""));

		return true;
	}
	
	/**
	 * Build the exported report content
	 * @param contextId
	 * @return
	 */
	private String buildReport (String contextId) {
		// The buffer opens with a header fragment, and the closing fragment is appended after the
		// try block.
		StringBuffer sb = new StringBuffer ();
		sb.append("");

		sb.append (StringDecoder.decode (""));  
		
		
		/**
		 * Add all the summary reports
		 */
		String dir = getRequestInfo ();
		try {
			ReportRecord rr;

			NameQuery ns = new NameQuery (connection);
			// With context mode off every row is read through queryAll, with no site filter.
			if (AppConfig.getInstance ().isContextEnabled ()) {
				if (contextId == null || contextId.length () == 0)
					ns.countRows (StringDecoder.decode (""));
				else
					ns.countRows (StringDecoder.decode ("") + contextId + "");
			}else
				ns.queryAll ();
			
			// The do-while reads the current record before calling advance, so the count check
			// keeps getRecord from running on an empty result.
			if (ns.getCount () > 0) {
				do {
					rr = ns.getRecord ();
					// A record is included when its folder is null or does not start with the
					// given prefix; all other records are skipped.
					if (rr.getFolder () == null || ! rr.getFolder ().startsWith (StringDecoder.decode (""))) {
						sb.append (StringDecoder.decode (""));

						// The entry path joins the request info and the record path, so "/r/" and
						// "a.html" give "/r/a.html".
						sb.append (StringDecoder.decode ("")).append (dir + rr.getPath ()).append (StringDecoder.decode (""));

						sb.append (StringDecoder.decode ("")).append (FormatUtils.formatDate (rr.getDate ().getTime ())).append (StringDecoder.decode (""));

						sb.append (StringDecoder.decode (""));

						sb.append (StringDecoder.decode (""));
					}
				} while (ns.advance ());
			}

			/**
			 * Add all the entries from the report data source
			 */
			List fetchAttempts = ReportDataSource.getInstance ().listProfiles (request, contextId);
			// Profile entries follow the summary entries and get no folder filter.
			for (Iterator iter = fetchAttempts.iterator (); iter.hasNext ();) {
				ProfileRecord pr = (ProfileRecord) iter.next();
								
				sb.append (StringDecoder.decode (""));

				sb.append (StringDecoder.decode ("")).append (dir + pr.getLabel2 ()).append (StringDecoder.decode (""));

				sb.append (StringDecoder.decode ("")).append (FormatUtils.formatDate (pr.getTimestamp ())).append (StringDecoder.decode (""));

				sb.append (StringDecoder.decode (""));

				sb.append (StringDecoder.decode (""));
			}

		} catch (Throwable t) {
			// Any Throwable from either loop is only logged, and the entries built so far are
			// kept.
			PerfLog.log (PerfLog.ERROR, this, StringDecoder.decode ("") + t.getClass ().getName () + StringDecoder.decode ("") + t.getMessage ());
		}
		// The closing fragment is appended even after a failure, so the export always ends with
		// it.
		sb.append (StringDecoder.decode (""));

		
		return sb.toString();
	}
}
