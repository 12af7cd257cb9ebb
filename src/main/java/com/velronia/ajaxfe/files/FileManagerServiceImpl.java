/*
 * Forwards every FileManagerService RPC call to one AjaxService delegate, a FileManager built with
 * the servlet. Each call passes along the HTTP request of the call now running, so the delegate
 * can read that request. The RPC method names differ from the delegate's, so the forwarding line
 * in each method is the only record of which delegate method serves which RPC call.
 */
package com.velronia.ajaxfe.files;

import javax.servlet.http.HttpServletRequest;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.DirectoryListing;
import com.velronia.ajaxfe.client.FileAttributes;
import com.velronia.ajaxfe.client.FileDetails;
import com.velronia.ajaxfe.client.FileDetails2;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.FileManagerService;
import com.velronia.ajaxfe.client.ItemContainer;
import com.velronia.ajaxfe.client.LinkSettings;
import com.velronia.ajaxfe.client.OperationResult;
import com.velronia.ajaxfe.client.SearchResult2;
import com.velronia.ajaxfe.client.ServerSettings;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.UploadConfig;
import com.velronia.ajaxfe.e.AjaxService;

/**
 * The file manager's RPC servlet: hands each call of the browser's FileManagerService, with the
 * request, to the AjaxService that FileManager implements.
 */
@SuppressWarnings("serial")
public class FileManagerServiceImpl extends RemoteServiceServlet implements FileManagerService {

	/**
	 * Created once with the servlet and used by every call this servlet instance serves, so any
	 * state the delegate keeps is shared by concurrent requests.
	 */
	private final AjaxService service = new FileManager();

	/**
	 * RemoteServiceServlet sets this thread-local only while an RPC call runs on the current
	 * thread, so req() is called from inside the service methods only.
	 */
	private HttpServletRequest req() {
		return getThreadLocalRequest();
	}

	/**
	 * All thirteen search arguments go to searchItems unchanged and in the same order, after the
	 * request.
	 */
	public FileDetails2 findFiles(String login, String localPath, String[] extraSettings, boolean includeSubFolders, int levels, boolean showOwner,
			String namePattern, String fileType, String ownerFilter, String groupFilter, String oldestFirst, String newestLast, boolean remove) {
		return service.searchItems(req(), login, localPath, extraSettings, includeSubFolders, levels, showOwner, namePattern, fileType, ownerFilter,
				groupFilter, oldestFirst, newestLast, remove);
	}

	/**
	 * The root and path go to resolvePath, whose string is returned to the client as the content.
	 */
	public String getContent(String root, String path) throws ServiceException {
		return service.resolvePath(req(), root, path);
	}

	public String createFolder(String path, String folderName, String fileType) throws ServiceException {
		return service.lookupName(req(), path, folderName, fileType);
	}

	public ItemContainer saveOptions(String username, String password, ItemContainer container) throws ServiceException {
		return service.applyUpdate(req(), username, password, container);
	}

	/**
	 * includeHidden and sortBy reach listRecords as strings, unparsed here.
	 */
	public FileDetails[] listFiles(String root, String includeHidden, String sortBy) throws ServiceException {
		return service.listRecords(req(), root, includeHidden, sortBy);
	}

	public String getThumbnail(String path, int size) throws ServiceException {
		return service.readChunk(req(), path, size);
	}

	/**
	 * Unlike the other forwards, runCommand takes stopOnError before the request, so the argument
	 * order here differs from the RPC signature.
	 */
	public String runScript(boolean stopOnError, String interpreter, String scriptCode, String[] logFile) throws ServiceException {
		return service.runCommand(stopOnError, req(), interpreter, scriptCode, logFile);
	}

	/**
	 * The only forward that also passes the thread-local response, so handleRequest can write to
	 * the HTTP response as well as return the settings.
	 */
	public UploadConfig getServerSettings() {
		return service.handleRequest(req(), getThreadLocalResponse());
	}

	public String copyFiles(String[] userFullNamePath, String type, String sourcePath, String[] targets) {
		return service.buildResponse(req(), userFullNamePath, type, sourcePath, targets);
	}

	/**
	 * The names are moved from sourcePath to targetPath by loadSelection; its string result goes
	 * back to the client.
	 */
	public String moveFiles(String sourcePath, String targetPath, String[] names) throws ServiceException {
		return service.loadSelection(req(), sourcePath, targetPath, names);
	}

	public String renameFile(String path, String oldName, String newName) throws ServiceException {
		return service.fetchValue(req(), path, oldName, newName);
	}

	/**
	 * Returns the LinkSettings from openSession; the client's entry point builds its
	 * PasswordDialog from them.
	 */
	public LinkSettings authenticate(String login, String password, String url) throws ServiceException {
		return service.openSession(req(), login, password, url);
	}

	public String zipFiles(String login, String archiveAbsolutePath, String ignore, String localPath) throws ServiceException {
		return service.fetchValueWithKey(req(), login, archiveAbsolutePath, ignore, localPath);
	}

	public FileItem[] getFileItems(String root, String localPath) throws ServiceException {
		return service.queryMetadata(req(), root, localPath);
	}

	public String deleteFiles(String sourcePath, String targets, String alwaysDelete1, String alwaysDelete2) throws ServiceException {
		return service.describeItem(req(), sourcePath, targets, alwaysDelete1, alwaysDelete2);
	}

	/**
	 * The first call the client makes on load; it shows the entries and then authenticates with
	 * the first one, so an empty array ends that flow.
	 */
	public FileAttributes[] getRootEntries() throws ServiceException {
		return service.listEntries(req());
	}

	/**
	 * Does not declare ServiceException, so getAccount's failures cannot reach the client as one.
	 */
	public DirectoryListing getDirectoryListing(String path) {
		return service.getAccount(req(), path);
	}

	public String unzipFiles(String login, String archiveAbsolutePath, String ignore, String[] localPath) throws ServiceException {
		return service.fetchValues(req(), login, archiveAbsolutePath, ignore, localPath);
	}

	public String compressFiles(String root, String archiveName, String[] names) throws ServiceException {
		return service.fetchItems(req(), root, archiveName, names);
	}

	public ServerSettings getServerInfo() {
		return service.getProfile(req());
	}

	public Boolean fileExists(String root, String dataAbsolutePath, String overwrite, String ignoreCase) throws ServiceException {
		return service.checkAccess(req(), root, dataAbsolutePath, overwrite, ignoreCase);
	}

	public FileInfo getFileInfo(String path, String name, String getDigest, boolean digest) throws ServiceException {
		return service.prepareTask(req(), path, name, getDigest, digest);
	}

	public String getHomeDirectory(String login) throws ServiceException {
		return service.getStatus(req(), login);
	}

	/**
	 * The two time bounds reach getRange as raw longs, with no conversion here.
	 */
	public SearchResult2 searchFiles(String path, String pattern, String criteria, String exists, long modifiedAfter, long modifiedBefore)
			throws ServiceException {
		return service.getRange(req(), path, pattern, criteria, exists, modifiedAfter, modifiedBefore);
	}

	public String searchContent(String root, String localPath, String[] patterns, boolean caseSensitive, int levels, boolean keepPath, String ignore,
			String beginsWithText, String endsWithText, String notContainingText, String removePrefix, String addPrefix, boolean includeSubfolders)
			throws ServiceException {
		// Thirteen options follow the request to exportData unchanged and in the same order.
		return service.exportData(req(), root, localPath, patterns, caseSensitive, levels, keepPath, ignore, beginsWithText, endsWithText,
				notContainingText, removePrefix, addPrefix, includeSubfolders);
	}

	/**
	 * Returns nothing, so the client learns of a failure only through a ServiceException.
	 */
	public void setPermissions(String path, String data, String username) throws ServiceException {
		service.updateRecord(req(), path, data, username);
	}

	/**
	 * The request goes first, then successMessageRequired; compare runScript, where the flag comes
	 * before the request.
	 */
	public OperationResult saveFile(boolean successMessageRequired, String login, String filePath, String content) throws ServiceException {
		return service.openChannel(req(), successMessageRequired, login, filePath, content);
	}
}
