/*
 * Synchronous side of a GWT RPC contract: the server implements these methods, and the client
 * calls them through FileManagerServiceAsync, which must declare each one with the same name and
 * parameter types plus a trailing callback. Arguments and results cross the wire through GWT
 * serialization, so each parameter and return type must be serializable, as the client value
 * classes are. Methods declaring ServiceException can deliver it to the client's onFailure; the
 * others surface only transport or unexpected server errors there.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Resolved against the GWT module base URL, so the server servlet must be mapped to this path
 * under the module.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManagerService extends RemoteService {

   FileDetails2 findFiles(String login, String localPath, String[] extraSettings, boolean includeSubFolders, int levels, boolean showOwner, String namePattern, String fileType, String ownerFilter, String groupFilter, String oldestFirst, String newestLast, boolean remove);
   
   String getContent(String root, String path) throws ServiceException;
   String createFolder(String path, String folderName, String fileType) throws ServiceException;
   ItemContainer saveOptions(String username, String password, ItemContainer container) throws ServiceException;
   FileDetails[] listFiles(String root, String includeHidden, String  sortBy) throws ServiceException;
   
   String getThumbnail(String path, int size) throws ServiceException;
   String runScript(boolean stopOnError, String interpreter, String scriptCode, String[] logFile) throws ServiceException;
   UploadConfig getServerSettings();
   
   String copyFiles(String[] userFullNamePath, String type, String sourcePath, String[] targets);
   String moveFiles(String sourcePath, String targetPath, String[] names) throws ServiceException;
   String renameFile(String path, String oldName, String newName) throws ServiceException;
   LinkSettings authenticate(String login, String password, String url) throws ServiceException;
   
   String zipFiles(String login, String archiveAbsolutePath, String ignore, String localPath) throws ServiceException;
   FileItem[] getFileItems(String root, String localPath) throws ServiceException;
   String deleteFiles(String sourcePath, String targets, String alwaysDelete1, String alwaysDelete2) throws ServiceException;
   FileAttributes[] getRootEntries() throws ServiceException;
   DirectoryListing getDirectoryListing(String path);
   String unzipFiles(String login, String archiveAbsolutePath, String ignore, String[] localPath) throws ServiceException;
   String compressFiles(String root, String archiveName, String[] names) throws ServiceException;
   
   ServerSettings getServerInfo();
   
   Boolean fileExists(String root, String dataAbsolutePath, String overwrite, String ignoreCase) throws ServiceException;
   
   FileInfo getFileInfo(String path, String name, String getDigest, boolean digest) throws ServiceException;
   String getHomeDirectory(String login) throws ServiceException;
   
   SearchResult2 searchFiles(String path, String pattern, String criteria, String exists, long modifiedAfter, long modifiedBefore) throws ServiceException;
   String searchContent(String root, String localPath, String[] patterns, boolean caseSensitive, int levels, boolean keepPath, String ignore, String beginsWithText, String endsWithText, String notContainingText, String removePrefix, String addPrefix, boolean includeSubfolders) throws ServiceException;
   /**
    * Declared void, so its async twin takes AsyncCallback<Void>, and onSuccess receives null.
    */
   void setPermissions(String path, String data, String username) throws ServiceException;

   OperationResult saveFile(boolean successMessageRequired, String  login, String filePath, String content) throws ServiceException;

}
