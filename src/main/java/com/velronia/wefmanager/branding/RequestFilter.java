/*
 * Rejects a request when any parameter value contains a blocked word, matching against the
 * lower-cased value. The match is logged with the parameter name and value.
 */
package com.velronia.wefmanager.branding;

import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/***
 * Used to filter out HTTP requests based on request parameter values.
 *
 * Please note the words should be in all lower case.
 *
 */
public class RequestFilter {

	/**
	 * Static, so every instance checks requests against the same shared list.
	 */
	private static List<String> blockedWords = new ArrayList<String>();

	public RequestFilter() {
	}

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns false on the first match, so later parameters are not examined, and returns true for
	 * a request with no parameters.
	 */
	public boolean checkParameters(HttpServletRequest request) {

		String currentParameter;

		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {

			currentParameter = e.nextElement();
			// getParameter returns only the first value of a multi-valued parameter, so any other
			// values are not checked.
			String parameterValue = request.getParameter(currentParameter);
			if (parameterValue == null) {
				continue;
			}
			for (Iterator<String> i = blockedWords.iterator(); i.hasNext();) {
				String currentString = i.next();
				// This is a substring match, so a blocked word drop also matches dropdown.
				if (parameterValue.toLowerCase().indexOf(currentString) >= 0) {
					PerfLog.log3(PerfLog.ERROR, RequestFilter.this, StringDecoder.decode("") + currentParameter + StringDecoder.decode("") + parameterValue);
					return false;
				}
			}
		}
		return true;
	}

}
