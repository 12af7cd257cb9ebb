/*
 * Contract for each handler named in the custom mapping configuration. CustomMappingRegistry calls
 * these methods, checking isEnabled before most of them, and uses getTableName as the key of its
 * stored settings. Lookup methods return null to mean no answer, and the registry then moves on to
 * the next handler.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.records.ShareTicket;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface Plugin {
	void initialize();
	String getVersion();
	boolean isAvailable();
	boolean isEnabled();
	String getDescription();
	List<String> listValues(Connection con, String value, String table,HttpServletRequest req);
	String resolveValue(Connection con, String value, String table,String file,HttpServletRequest req);
	List<String[]> listRows(Connection con, String table, String clause,HttpServletRequest req);
	String getTableName();
	boolean isReady();
	String getModuleName();
	void onAdd(Connection con, String filePath);
	void onRemove(Connection con,String filePath);
	String transformValue(Connection con, int docPos, int lineNo, long start, long end,String key, String value, HttpServletRequest req);
	void onFileChange(Connection con,File zone, String module);
	void onFileEvent(Connection con, File zone, String module, String filePath);
	void onRequest(Connection con, ShareTicket tk, ShareTicket tkFolder);
	long getTimestamp();
	void onFilesChanged(List<File> changes, List<File> deleted);
	/**
	 * Fixed user-facing message; as an interface field it is implicitly public, static and final.
	 */
	public static String MISSING_SUBSCRIPTION_MESSAGE = "The application you are trying to access does not  come " +
			"with your subscription package. Please contact sales@vendor.example for details.";
}
