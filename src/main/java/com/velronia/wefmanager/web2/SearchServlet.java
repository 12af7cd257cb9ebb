/*
 * Serves three request modes over one database connection: a default view listing cached folders
 * with a suggested date range, a filtered search whose matches are stored in the session, and a
 * file listing for one of those stored matches, picked by index. The search and the listing share
 * state only through a session attribute, so a listing request works only after a search in the
 * same session. Each path ends by forwarding to a view or sending an error, and the main method
 * always returns true.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.FileUtils2;
import com.velronia.jdbc.ResultQuery;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.branding.KeyValue;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ListedFile;
import com.velronia.wefmanager.branding.StoragePath;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.database.Record;
import com.velronia.wefmanager.database.WildcardSearchQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class SearchServlet extends DatabaseAction {
	private static final String EMPTY_VALUE2 = "";

	/**
	 * Below license level 3 it forwards to a separate view and returns. Otherwise it copies each
	 * cached folder into a KeyValue, sorts the list by KeyValue's own ordering, adds default date
	 * bounds and forwards.
	 */
	private void loadRecentItems() {
		if ( LicenseLimits.getInstance().getLicenseLevel() < 3 ) {
			forward(StringDecoder.decode(EMPTY_VALUE2));
			return;
		}
		List<CacheFolder> historyEntries = ItemRegistry.getInstance().getFolders();
		List<KeyValue> entries = new ArrayList();
		for (CacheFolder entry : historyEntries) {
			KeyValue keyValue = new KeyValue();
			keyValue.key = entry.getKey();
			keyValue.value = entry.getValue();
			entries.add(keyValue);
		}
		Collections.sort(entries);
		// The upper bound is one day ahead of now (86,400,000 ms). The next line's lower bound is
		// 180 days back, 15,552,000,000 ms, which exceeds int range, so the 1000L literal is what
		// keeps the product from overflowing.
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE2), FileUtils2.formatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000L, false));
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE2), FileUtils2.formatDate(System.currentTimeMillis() - 180 * 24 * 60 * 60 * 1000L, false));
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE2), entries);
		forward(StringDecoder.decode(EMPTY_VALUE2));

	}
	
	/**
	 * Turns each * into the SQL LIKE wildcard % and lowercases the result, so "Mail*.LOG" becomes
	 * "mail%.log". The value must not be null; searchLogs calls this only for a non-blank path.
	 */
	protected String toSearchPattern(String value) {
		if ( value.indexOf('*') == -1 ) {
			return value.toLowerCase();
		}
		return value.replace('*', '%').toLowerCase();
	}
	
	private void loadSelectedItem(Connection connection) {
		// This is the list that searchLogs stores. When it is absent, or the index falls outside
		// it, the recent-items view is shown instead.
		List<StoragePath> cacheHistory = (List<StoragePath>)request.getSession().getAttribute(EMPTY_VALUE2);
		if ( cacheHistory == null ) {
			loadRecentItems();
			return;
		}
		int index = Integer.parseInt(request.getParameter(""));
		if ( index < 0 || index >= cacheHistory.size()) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(EMPTY_VALUE2) + index+ StringDecoder.decode(EMPTY_VALUE2) + cacheHistory.size());
			loadRecentItems();
			return;
		}
		StoragePath item = cacheHistory.get(index);
		try {
			WildcardSearchQuery query = new WildcardSearchQuery(connection);
			List<ListedFile> files = new ArrayList();
			// The loop reads exactly fileSetSize records, calling current before moveNext, so it
			// depends on the query already being on its first record after the count.
			int fileSetSize = query.countEntries(item.level, item.subPath, item.basePath);
			int count = 0;
			while ( count++ < fileSetSize ) {
				Record record = query.current();
				ListedFile listedFile = new ListedFile(record);
				files.add(listedFile);
				query.moveNext();
			}
			
			request.setAttribute(StringDecoder.decode(EMPTY_VALUE2), files); 
			request.setAttribute(StringDecoder.decode(EMPTY_VALUE2), item); 
			forward(StringDecoder.decode(EMPTY_VALUE2));
		} catch (SQLException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(EMPTY_VALUE2) + e.getMessage());
			sendDefaultError();
			return;
		}
	}
	
	@Override
	protected boolean executeWithConnection(Connection connection) throws SQLException {
		// A null mode shows the recent items, and the two recognised values either search or open
		// one stored item. Any other value produces no output but still returns true.
		String mode = request.getParameter(StringDecoder.decode(EMPTY_VALUE2));
		if ( mode == null ) {
			loadRecentItems();
		} else if ( mode.equals(StringDecoder.decode(EMPTY_VALUE2)) ) {
			try {
				searchLogs(connection);
			} catch (SQLException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(EMPTY_VALUE2) + e.getMessage());
				sendDefaultError();
				return true;
			}
			// After a successful search the recent-items view is rendered again, and the matches
			// are handed over through the session attribute.
			loadRecentItems();
		} else if ( mode.equals(StringDecoder.decode(EMPTY_VALUE2)) ) {
			loadSelectedItem(connection);
		}
		
		return true;
	}

	private void searchLogs(Connection connection) throws SQLException {
		// Extract the user supplied values
		String path = request.getParameter("");
		String pattern = request.getParameter("uid");
		String fromDateString = request.getParameter(StringDecoder.decode(EMPTY_VALUE2));
		String toDateString = request.getParameter(StringDecoder.decode(EMPTY_VALUE2));
		long fromDate = FileUtils2.parseDate(fromDateString);
		long toDate = FileUtils2.parseDate(toDateString);

		if ( fromDate > 0 && toDate == 0 ) { // Only a from date was given, so search up to now
			toDate = System.currentTimeMillis();
		}
		
		// Swaps reversed bounds, so from=500 and to=100 becomes 100..500. With no from date, both
		// values stay 0 or from stays 0, and the date clause is skipped.
		if ( fromDate > toDate ) {
			long temp = fromDate;
			fromDate = toDate;
			toDate = temp;
		}

		// Array list to hold all SQL parameters 
		List<Object> sqlParams = new ArrayList();

		// Building the SQL query
		StringBuffer sb = new StringBuffer(246);
		sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		sb.append(StringDecoder.decode(EMPTY_VALUE2));
		// Each optional clause adds its parameters in the same order as its placeholders. The date
		// clause adds two, the from date and then the to date.
		if ( path != null && path.trim().length() > 0) {
			sqlParams.add(toSearchPattern(path));
			sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		}
		if ( fromDate > 0 ) {
			sqlParams.add(new Timestamp(fromDate));
			sqlParams.add(new Timestamp(toDate));
			sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		}
		if ( pattern != null && !pattern.equals("")) {
			sqlParams.add(pattern);
			sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		}
		sb.append(StringDecoder.decode(EMPTY_VALUE2)).append("\r\n");
		
		// Rows whose third column has a certain prefix are skipped when this is set
		boolean hidePrivateLogs = System.getProperty("", StringDecoder.decode(EMPTY_VALUE2)).equals(StringDecoder.decode(EMPTY_VALUE2));
		
		// Executing the query
		ResultQuery query = new ResultQuery(connection);
		query.executeWithParams(sb.toString(), sqlParams);
		
		// Looping through all records and adding one item for each row
		List<StoragePath> items = new ArrayList();
		List<String> record = null;
		while ( (record = query.nextRow()) != null ) {
			// When the flag is set, rows whose third column starts with the configured prefix fall
			// into the empty branch and are dropped.
			if ( hidePrivateLogs && record.get(2) != null && (record.get(2)).startsWith(StringDecoder.decode(EMPTY_VALUE2))) {
			} else {
				StoragePath item = new StoragePath();
				item.rootType = record.get(0);
				item.basePath = record.get(1);
				item.subPath = record.get(2);
				// Non-numeric level or mode values fall back to 0.
				item.level = FileUtils2.parseInt(record.get(3), 0);
				item.mode = FileUtils2.parseInt(record.get(4), 0);
				item.resolveBase();
				items.add(item);
			}
		}
		
		// Replaces the whole stored list, so indexes from an earlier search no longer apply.
		request.getSession().setAttribute("", items);
	}

}
