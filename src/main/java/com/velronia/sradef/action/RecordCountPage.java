/*
 * Counts the records found under the request's site root per folder and hands the view both the
 * raw record list and a per-folder display text. process() builds the count table, and
 * toDisplayMap turns each count into a string that ends with the folder name resolved through
 * StringCache. It then sets request attributes and forwards.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.build.RecordCountService;
import com.velronia.sradef.build.RecordEntry;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.build.StringCache;
import com.velronia.sradef.auth.BaseServlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RecordCountPage extends BaseServlet {

	/**
	 * Keeps the raw folder names as keys, so the view can look up a folder's text by the same name
	 * the records carry; each value is a fixed piece, the count, another fixed piece, then the
	 * resolved name.
	 */
	private Hashtable<String/*name of folder*/, String> toDisplayMap(Hashtable<String/*name of folder*/, Integer/*record count*/> hasRecords){
		Hashtable<String, String> ret = new Hashtable<String, String>(hasRecords.size());
		for(Enumeration<String> en = hasRecords.keys();en.hasMoreElements();){
			String fn = en.nextElement();
			StringBuilder sb = new StringBuilder(unnamed.A.F(""));
			sb.append(hasRecords.get(fn).toString()).append(unnamed.A.F("")).append(StringCache.getInstance().resolve(fn));
			String value = sb.toString();
			ret.put(fn, value);
		}
		return ret;
	}
	@Override
	public boolean process() {
		String repository = SiteManager.getInstance().getSiteRoot(request);
		List<RecordEntry> recordCount = RecordCountService.getInstance().countRecords(repository);
		// Count the records per folder
		Hashtable<String/*name of folder*/, Integer/*record count*/> hasRecords = 
				new Hashtable<String, Integer>(23); 
		// Each record adds one to its folder's count, and a folder not yet in the table starts at
		// 1, so a folder seen three times ends at 3; an empty list leaves the table empty.
		for(int i=0;i<recordCount.size();i++){
			Integer existingCount = hasRecords.get(recordCount.get(i).folderName);
			Integer newCount = existingCount == null ? new Integer(1) : new Integer(existingCount.intValue() + 1);
			hasRecords.put(recordCount.get(i).folderName, newCount);
		}
		// A message is chosen only when no site root was resolved (null or empty); otherwise the
		// attribute is an empty string.
		String msg = (repository == null || repository.length() == 0)
				? unnamed.A.F("")
					: "";
		request.setAttribute(unnamed.A.F(""), msg);
		request.setAttribute(unnamed.A.F(""), recordCount);
		request.setAttribute(unnamed.A.F(""), toDisplayMap(hasRecords));
		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		forward(unnamed.A.F(""));
		return true;
	}
}
