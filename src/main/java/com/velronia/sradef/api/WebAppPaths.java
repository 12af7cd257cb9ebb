/*
 * Relative htdocs paths: JSP work directory, and root webapp with and without trailing slash.
 */
package com.velronia.sradef.api;

public interface WebAppPaths {
	public static final String jspWorkDir = 			"htdocs/work/null/localhost/_/org/apache/jsp";
	public static final String webappRootPath = 		"htdocs/webapps/ROOT/";
	public static final String webappPath = 			"htdocs/webapps/ROOT";
}
