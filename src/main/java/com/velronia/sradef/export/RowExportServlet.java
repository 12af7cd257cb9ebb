/*
 * Writes a list of two-value rows for the current site. process() takes the site root from
 * SiteManager, and sendRows wraps the response stream around writeRows. writeRows first asks
 * CustomMappingRegistry for rows for the module named by a request attribute, or for the
 * dispatcher's default module. When the registry returns null it falls back to a NameQuery over
 * the normalized site root and prints each row's comment and name in the same four-line block used
 * for registry rows.
 */
package com.velronia.sradef.export;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.records.NameQuery;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

public class RowExportServlet extends BaseServlet {
	private final static String EMPTY = "";

	protected void sendRows(String siteRoot) {
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeRows(out, siteRoot);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
	
	@Override
	public boolean process() {
		SiteManager siteMgr = SiteManager.getInstance();
		String siteRoot = siteMgr.getSiteRoot(request);
		sendRows(siteRoot);
		return true;
	}

	/**
	 * A null module attribute falls back to dispatcher.getDefault(); only a null return from the
	 * registry, not an empty list, triggers the query fallback in writeRows.
	 */
	private List<String[]> findRows(Connection myCon, String siteRoot) {
		String moduleName = (String) request.getAttribute("");
		if (moduleName == null) {
			moduleName = dispatcher.getDefault();
		}
		return CustomMappingRegistry.getInstance().resolveRows(myCon, siteRoot, moduleName, request);
	}
	
	protected void writeRows(PrintWriter out, String siteRoot) {
			out.println(unnamed.A.F(""));
			out.println("");
			out.println(unnamed.A.F(""));
			List<String[]> rows = findRows(connection, siteRoot); 
			// An empty list takes the else branch and prints no rows at all.
			if (rows == null) {
					NameQuery query = new NameQuery(connection);
					try {			
						int row = query.query(new StringBuilder(String.valueOf(ContentIncluder.normalizeValue(siteRoot))).append(unnamed.A.F("")).toString());				
						if (row > 0) {
							do {
								out.println(unnamed.A.F(""));
								out.println(new StringBuilder(unnamed.A.F("")).append(query.current().getComment()).append(unnamed.A.F("")).toString());
								out.println(new StringBuilder(unnamed.A.F("")).append(query.current().getName()).append(unnamed.A.F("")).toString());
								out.println(unnamed.A.F(""));
							} while (query.next());			
						}
					}			
					catch (SQLException e) {
						PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
					}	
			}
			else {
				for (int i=0; i<rows.size(); i++) {
					out.println(unnamed.A.F(""));					
					// Each registry row needs at least two entries: index 0 fills the slot the
					// comment fills in the fallback, and index 1 fills the name slot.
					out.println(new StringBuilder(unnamed.A.F("")).append(rows.get(i)[0]).append(unnamed.A.F("")).toString());					
					out.println(new StringBuilder(unnamed.A.F("")).append(rows.get(i)[1]).append(unnamed.A.F("")).toString());
					out.println(unnamed.A.F(""));					
				}				
			}
			out.println(unnamed.A.F(""));			
	}	
}
