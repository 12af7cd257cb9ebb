package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;

/** Writes one log line per page visit: client address, site, request and the header SiteManager passes */
public class VisitLog {

	private static VisitLog instance = null;

	public static synchronized VisitLog getInstance() {
		if (instance == null) {
			instance = new VisitLog();
		}
		return instance;
	}

	public void record(String address, String query, String header, String site) {
		// One INFO line with the fields in the order address, site, query, header; a null field is
		// written as "null".
		PerfLog.log3(PerfLog.INFO, this, address + " " + site + " " + query + " " + header);
	}
}
