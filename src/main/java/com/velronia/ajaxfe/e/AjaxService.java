/*
 * A server-side contract whose methods, all but reset, receive the current servlet
 * HttpServletRequest. This lets an implementation read per-request data on each call. Results are
 * client-package types or plain strings. Failures surface as ServiceException only on the methods
 * that declare it; the others declare no checked exception.
 */
package com.velronia.ajaxfe.e;

import com.velronia.ajaxfe.client.FileDetails;
import com.velronia.ajaxfe.client.UploadConfig;
import com.velronia.ajaxfe.client.ItemContainer;
import com.velronia.ajaxfe.client.LinkSettings;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.FileDetails2;
import com.velronia.ajaxfe.client.ServerSettings;
import com.velronia.ajaxfe.client.DirectoryListing;
import com.velronia.ajaxfe.client.SearchResult2;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.FileAttributes;
import com.velronia.ajaxfe.client.OperationResult;

import java.io.File;

public interface AjaxService {

	/**
	 * Returns the same LinkSettings type that PasswordDialog reads its label, level and entries
	 * from.
	 */
	public LinkSettings openSession(
			javax.servlet.http.HttpServletRequest request, String b, String c,
			String d);

	public String fetchValue(javax.servlet.http.HttpServletRequest request,
			String a, String b, String c) throws ServiceException;

	public String fetchValueWithKey(
			javax.servlet.http.HttpServletRequest request, String a, String b,
			String c, String d) throws ServiceException;

	public String fetchValues(javax.servlet.http.HttpServletRequest request,
			String a, String b, String c, String[] d) throws ServiceException;

	public FileAttributes[] listEntries(
			javax.servlet.http.HttpServletRequest request)
			throws ServiceException;

	/**
	 * Most of these parameters are Strings or booleans passed by position. A swapped argument
	 * still compiles, so callers must keep the declared order exactly.
	 */
	public FileDetails2 searchItems(javax.servlet.http.HttpServletRequest p1,
			String pathSpec, String b, String[] files, boolean bool, int c,
			boolean bool2, String cont, String cb, String ma, String cf1,
			String cf2, String cf3, boolean d);

	/**
	 * The only method that also receives the HttpServletResponse, so an implementation can write
	 * to the response directly.
	 */
	public UploadConfig handleRequest(
			javax.servlet.http.HttpServletRequest request1,
			javax.servlet.http.HttpServletResponse response);

	public String buildResponse(javax.servlet.http.HttpServletRequest request1,
			String[] files, String maxCount, String path, String[] comment);

	public FileDetails[] listRecords(
			javax.servlet.http.HttpServletRequest request1, String table,
			String file, String a) throws ServiceException;

	/**
	 * Returns nothing and declares no checked exception, so callers get no result from this call.
	 */
	void updateRecord(javax.servlet.http.HttpServletRequest request1,
			String table, String a, String b);

	boolean checkAccess(javax.servlet.http.HttpServletRequest request1,
			String zip, String files, String temp, String depth);

	/**
	 * Fourteen positional parameters that mix Strings, booleans and an int. As with searchItems,
	 * the compiler checks only types, not which String goes where.
	 */
	String exportData(javax.servlet.http.HttpServletRequest request1,
			String zipDir, String a, String[] selection, boolean flat,
			int share, boolean skipEmpty, String zipBase, String mode,
			String output, String action, String filter, String pass,
			boolean archive) throws ServiceException;

	public DirectoryListing getAccount(
			javax.servlet.http.HttpServletRequest request1, String name);

	/**
	 * The only method returning java.io.File, which names a file on the machine running the
	 * implementation.
	 */
	public File getFile(javax.servlet.http.HttpServletRequest request1,
			String name, String path);

	public String resolvePath(javax.servlet.http.HttpServletRequest request1,
			String selection, String key) throws ServiceException;

	public String fetchItems(javax.servlet.http.HttpServletRequest request,
			String a, String b, String[] c) throws ServiceException;

	public String getStatus(javax.servlet.http.HttpServletRequest request,
			String a) throws ServiceException;

	public String loadSelection(javax.servlet.http.HttpServletRequest request,
			String a, String b, String[] c) throws ServiceException;

	/**
	 * Unlike every other method, the request is the second argument here, after the boolean.
	 */
	public String runCommand(boolean bool,
			javax.servlet.http.HttpServletRequest request, String a, String b,
			String[] c) throws ServiceException;

	String lookupName(javax.servlet.http.HttpServletRequest request, String a,
			String b, String c) throws ServiceException;

	public ServerSettings getProfile(
			javax.servlet.http.HttpServletRequest request);

	public String getToken(javax.servlet.http.HttpServletRequest request)
			throws ServiceException;

	public OperationResult openChannel(
			javax.servlet.http.HttpServletRequest request, boolean bool,
			String sourceId, String code, String key);

	public FileInfo prepareTask(javax.servlet.http.HttpServletRequest request,
			String selection, String filter, String fileType, boolean bool);

	public ItemContainer applyUpdate(
			javax.servlet.http.HttpServletRequest request, String action,
			String a, ItemContainer items) throws ServiceException;

	String readChunk(javax.servlet.http.HttpServletRequest request1,
			String value, int size) throws ServiceException;

	public String describeItem(
			javax.servlet.http.HttpServletRequest request, String a, String b,
			String c, String d);

	public FileItem[] queryMetadata(
			javax.servlet.http.HttpServletRequest request, String remote,
			String active) throws ServiceException;
	
	/**
	 * The only method without a request parameter, so it cannot rely on data from a particular
	 * call.
	 */
	public void reset () ;

	/**
	 * Takes two long bounds, timeb then timee, after four String arguments that are also matched
	 * only by position.
	 */
	SearchResult2 getRange(javax.servlet.http.HttpServletRequest request,
			String t, String opType, String mode, String op, long timeb,
			long timee);
}
