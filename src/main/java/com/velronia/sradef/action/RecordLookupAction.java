package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.ListEntry;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.auth.BaseServlet;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

/*
 * @Operation
 * 	Looks up a single record and renders a page with the list of records
 * built for it, together with the record text.
 * 
 */
public class RecordLookupAction extends BaseServlet {

	private void lookupRecord(String key, String pageNumAsString) {
		int pageNumber = 0;
		try {
			pageNumber = Integer.parseInt(pageNumAsString);
		} catch (NumberFormatException nfe) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		if (key == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// Multi-site
		String siteRoot = null;
		if (AppConfig.getInstance().isMultiSite()) {
			siteRoot = SiteManager.getInstance().getSiteRoot(request);
			if (siteRoot.length() == 0)
				siteRoot = null; // this means root
		}

		DbRecord tr = null;
		try {
			int id = Integer.parseInt(key);
			tr = new DbRecord(connection);
			if (!tr.findById(id))
				tr = null;
		} catch (NumberFormatException _nfe) {
			// The key is not numeric: look the record up by name
			ContentIncluder ci = new ContentIncluder();
			tr = ci.loadRecord(connection, key, siteRoot);
		} catch (SQLException e) {
			PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
			sendDefaultError();
			return;
		}

		renderResults(tr, pageNumber, siteRoot, key);

	}

	@Override
	public boolean process() {
		String key = request.getParameter(StringDecoder.decode(""));
		String pageNumAsString = request.getParameter(StringDecoder.decode(""));

		if (pageNumAsString == null)
			pageNumAsString = StringDecoder.decode("");

		lookupRecord(key, pageNumAsString);
		return true;
	}

	/*
	 * This will render the page with the records listed for this record.
	 */
	private void renderResults(DbRecord tr, int pageNumber, String siteRoot, String keyToLookup) {

		ArrayList<ListEntry> pages = new ArrayList<>(100);

		// No record was found for a non-empty key: show an empty list.
		if (tr == null && keyToLookup != null && keyToLookup.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), pages);
			request.setAttribute(StringDecoder.decode(""), "");
			forward(StringDecoder.decode(""));
			return;
		}

		ContentIncluder ci = new ContentIncluder();
		if (!ci.loadEntries(connection, pages, tr, pageNumber, siteRoot, keyToLookup)) {
			sendDefaultError();
			return;
		}

		if (tr == null)
			request.setAttribute(StringDecoder.decode(""), "");
		else
			request.setAttribute(StringDecoder.decode(""), tr.getName());

		request.setAttribute(StringDecoder.decode(""), pages);

		String recordText = ci.buildRecordText(connection, tr, keyToLookup, siteRoot);
		request.setAttribute(StringDecoder.decode(""), recordText);

		forward(StringDecoder.decode(""));

	}

}
