package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.build.ViewStateStore;
import unnamed.StringDecoder;

import java.io.IOException;

public class RedirectAction extends BaseServlet {

	@Override
	public boolean process() {
		String vid = request.getParameter (StringDecoder.decode (""));
		String url = request.getParameter (StringDecoder.decode (""));
		if (vid == null) {
			// Generate a new handle
			setRedirectTarget ();
		}
		else {
			// Time to do the redirect
			storeRedirectTarget ();
			
			// Fetch the url and perform the redirect..
			url = ViewStateStore.getInstance ().getUrl (request, url);
			if (!url.isEmpty ()) {
				try {
					response.sendRedirect (url); 
					return true;
				} catch (IOException e) {
					PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
				}
			}
			forwardError (StringDecoder.decode (""), StringDecoder.decode (""));
		}
		return true;
	}

	/**
	 * Puts a handle for the given url into the request and forwards.
	 */
	private void setRedirectTarget () {
		String url = request.getParameter (StringDecoder.decode (""));
		String handle = ViewStateStore.getInstance ().getValue (request, url);
		
		request.setAttribute (StringDecoder.decode (""), handle);
		forward (StringDecoder.decode (""));
	}
	
	/**
	 * Stores the redirect target for the current site.
	 */
	private void storeRedirectTarget () {
		String vid = request.getParameter (StringDecoder.decode (""));
		String url = request.getParameter (StringDecoder.decode (""));
		String site = SiteManager.getInstance ().getSiteRoot (request);
		
		ViewStateStore.getInstance ().saveFile (site, url, vid);
	}
}
