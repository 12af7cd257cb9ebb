/*
 * Named processor with a boolean access check and a config step, each given a running length and
 * accumulated boolean.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface RequestProcessor {
	
	public String getName();
	public boolean checkAccess(HttpServletRequest request, String key, String paramName, int lenSoFar, boolean accumulatedValue);
	public void applyConfig(HttpServletRequest request, String name, String defaultValue, boolean flag, int lenSoFar, boolean accumulatedValue);
}
