/*
 * Picks a sort mode from the request, falling back to the session and then to a default, and
 * stores it back in the session. NameQuery then counts rows for a prefix plus a suffix chosen by
 * that mode. In multi-site mode the prefix is the normalized site root; otherwise it is a fixed
 * value. The query is then put on the request for the view, while an SQLException sends the
 * default error instead.
 */
package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.records.NameQuery;
import com.velronia.sradef.auth.BaseServlet;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class SessionHandler extends BaseServlet {	
	
	private static final String defaultValue = "";
		
	@Override
	public boolean process() {
		String sort = request.getParameter(StringDecoder.decode(""));
		NameQuery query = new NameQuery(connection);
		try {
			String prefix;
			if (AppConfig.getInstance().isMultiSite()) {									
				prefix =  SiteManager.getInstance().getSiteRoot(request);
				prefix = ContentIncluder.normalizeValue(prefix);
			} else {
				prefix = StringDecoder.decode("");
			}
			if (sort==null) {
				sort = (String)request.getSession().getAttribute("");
				if (sort==null) {
					sort = StringDecoder.decode("");
				} 
			}
			// The mode is saved on every request, so the last choice persists for later requests
			// that omit the parameter.
			request.getSession().setAttribute("", sort);
			
			if ( sort.equals(StringDecoder.decode("")) ) {
				query.countRows( prefix + StringDecoder.decode(""));
			} else if ( sort.equals(StringDecoder.decode("")) ) {
				query.countRows( prefix + StringDecoder.decode(""));
			} else if ( sort.equals(StringDecoder.decode("")) ) {
				query.countRows( prefix + StringDecoder.decode(""));
			} else {
				// Any unrecognized mode uses the final suffix, so an unexpected value still
				// produces a query.
				query.countRows( prefix + StringDecoder.decode(""));
			}
		} catch (SQLException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
			sendDefaultError();
			return true;
		}
		
		request.setAttribute(StringDecoder.decode(""), query);
		forward(StringDecoder.decode(""));
		return true;
	}
	
}
