package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.records.ShareTicket;
import unnamed.StringDecoder;

import java.sql.SQLException;

public class LoginAction2 extends BaseServlet {

	@Override
	public boolean process () {
		// Look up the key; if found, store it in the session and forward to the target
		String id = request.getParameter (StringDecoder.decode (""));
		String target = request.getParameter (StringDecoder.decode (""));
		
		// Validate the paramaters
		if(id == null || target == null) {
			forwardError (StringDecoder.decode (""), "");
			return true;
		}
		else {
			// Fetch from DB
			ShareTicket bean = new ShareTicket (connection);
			try {
				if (bean.loadByKey (id)) {
					SiteManager.getInstance().setSessionSite(request, bean);
					// Now forward..
					dispatcher.forward (target, request, response);
				}
				else {
					// The key could not be found, invalid ticket .. 
					PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode ("")+ id+StringDecoder.decode (""));
					forwardError (StringDecoder.decode (""), StringDecoder.decode (""));
				}
			}
			catch (SQLException e) {
				// Unable to talk to the database
				PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
				sendDefaultError ();
			}
		}
		return true;
	}
}
