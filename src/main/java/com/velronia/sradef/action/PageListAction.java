/*
 * Lists the cached release entries of one page for the current site, or copies a chosen cached
 * file back into place. With no pid parameter, loadPageList collects and sorts the cached entries,
 * looks up the page record and forwards them with its type, slug, date and a template. One
 * specific pid value runs confirmAndForward instead. Any other non-empty pid forwards nothing, yet
 * process still returns true.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.ReleaseEntry;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.records.ReportRecord;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class PageListAction extends BaseServlet {

	@Override
	public boolean process() {
		String pid = request.getParameter (StringDecoder.decode (""));
		if (pid == null || pid.isEmpty ()) {
			// No action given: list the cached files
			loadPageList ();
		}
		else if(pid.equals (StringDecoder.decode (""))) {
			// Other non-empty pid values fall through to the return with no forward.
			confirmAndForward ();
		}
		return true;
	}

	private void loadPageList () {
		String id = request.getParameter (StringDecoder.decode (""));
		String	site = SiteManager.getInstance ().getSiteRoot (request);
		ContentIncluder	ci = new ContentIncluder ();
		// The id parameter must be a decimal int here; Integer.parseInt throws
		// NumberFormatException otherwise.
		List<ReleaseEntry> list = 
			ci.listCachedFiles (site, Integer.parseInt (id));
		// An empty cache stops here, before sorting and before the database lookup.
		if (list.size () == 0) {
			forwardError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}
		// Uses ReleaseEntry's natural ordering.
		Collections.sort (list);
		
		// Look up the page record
		ReportRecord bean = 
			ci.findPage (connection, id, site);
		// A missing page record is an error even when cached files exist.
		if (bean == null) {
			forwardError (StringDecoder.decode (""), StringDecoder.decode (""));
		}
		else {
			request.setAttribute (StringDecoder.decode(""), 
			lookupTemplate (connection, StringDecoder.decode(""), site, true));
			request.setAttribute (StringDecoder.decode(""), list);
			request.setAttribute (StringDecoder.decode(""), bean.getType ());
			request.setAttribute (StringDecoder.decode(""), bean.getSlug ());
			request.setAttribute (StringDecoder.decode(""), bean.getFormattedDate ());
			forward (StringDecoder.decode (""));
		}
	}

	public void confirmAndForward () {
		String pid = request.getParameter (StringDecoder.decode (""));
		String site = SiteManager.getInstance ().getSiteRoot (request);
		
		String file = request.getParameter (StringDecoder.decode (""));
		// pid is parsed as an int for the copy but put into the attribute as the original string.
		if (new ContentIncluder ().copyCachedFile (Integer.parseInt (pid), file, site)) {
			request.setAttribute (StringDecoder.decode (""), pid);
			// Now forward..
			dispatcher.forward (StringDecoder.decode (""), request, response);
			
		}
		else {
			// Copy failed
			forwardError (StringDecoder.decode (""), StringDecoder.decode (""));
		}
	}
}
