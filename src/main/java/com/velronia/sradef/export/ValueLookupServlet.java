/*
 * Resolves a named value for a site and passes it, with an option flag, to the inherited
 * resolveContent before writing the response. resolveParameter tries three sources in order:
 * CustomMappingRegistry, then a page found and rendered by ContentIncluder, then a session
 * attribute.
 */
package com.velronia.sradef.export;

import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.records.ReportRecord;

import java.sql.Connection;

public class ValueLookupServlet extends ReadmeServlet {
	
	/**
	 * The session value is removed once read, so it is returned only once; a later call with no
	 * mapping or page returns the fixed fallback text.
	 */
	protected String resolveParameter(String parameter, String siteName) {

		ContentIncluder contentIncluder = new ContentIncluder();

		String output = queryValue(connection, parameter, siteName);			
		if (output == null) {
			ReportRecord rec = contentIncluder.findPage(connection, parameter, siteName);
			if (rec != null) {
				output = contentIncluder.render(connection, rec, false, request, null);
			}
			else {
				// Next try the session
				output = (String) request.getSession().getAttribute("");
				if (output != null) {
					request.getSession().removeAttribute("");
				}
				else {
					return unnamed.A.F("");
				}
			}
		}
		return output;

	}	
	
	
	@Override
	public boolean process() {
		String option = request.getParameter(unnamed.A.F(""));	
		String siteName = request.getParameter(unnamed.A.F(""));
		String parameter = request.getParameter(unnamed.A.F(""));
		// Any missing parameter writes fixed content and returns, so resolveParameter never runs.
		if (option == null || siteName == null || parameter == null) {
			// Missing request parameters
			String content = unnamed.A.F("");
			writeResponse(content);				
			return true;		 
		}
		
		String result = resolveParameter(parameter, siteName);
		// Only an exact, case-sensitive match sets the flag.
		boolean optionMatches = option.equals(unnamed.A.F(""));

		String output = resolveContent(request, optionMatches, result, siteName);
		writeResponse(output);
		return true;
	}

	private String queryValue(Connection myCon, String attr, String siteName) {
		return CustomMappingRegistry.getInstance().resolveString(myCon, attr, siteName, request);
	}	
}
