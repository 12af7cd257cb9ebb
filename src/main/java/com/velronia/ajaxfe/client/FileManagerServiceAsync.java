/*
 * Client-side twin of FileManagerService: each method returns void, takes the synchronous
 * parameters in the same order and types, and ends with an AsyncCallback typed by the boxed
 * synchronous return type. A call returns at once, and the result or a thrown ServiceException
 * arrives later in onSuccess or onFailure on the browser's single thread, so code after a call
 * must not assume the result exists yet. Changing a method here without the matching change in
 * FileManagerService makes GWT reject the pair at compile time.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManagerServiceAsync {

   void saveOptions(String username, String password, ItemContainer container, AsyncCallback<ItemContainer> callback);
   void getServerSettings(AsyncCallback<UploadConfig> callback);
   void getServerInfo(AsyncCallback<ServerSettings> callback);
   void getContent(String root, String path, AsyncCallback<String> callback);
   
   void createFolder(String path, String folderName, String fileType, AsyncCallback<String> callback);
   void listFiles(String root, String includeHidden, String  sortBy, AsyncCallback<FileDetails[]> callback);
   
   void moveFiles(String sourcePath, String targetPath, String[] names, AsyncCallback<String> callback);
   void renameFile(String path, String oldName, String newName, AsyncCallback<String> callback);
   void deleteFiles(String sourcePath, String targets, String alwaysDelete1, String alwaysDelete2, AsyncCallback<String> callback);
   void getThumbnail(String path, int size, AsyncCallback<String> asyncCallback);
   /**
    * Parameter names differ from the synchronous findFiles, but GWT pairs the methods only by name
    * and parameter types, so the thirteen values are passed by position in the same order; the
    * final modifier on the int does not affect the contract.
    */
   void findFiles(String path, String source, String[] names, boolean includeSubfolders, final int treeLevel, boolean alwaysDelete, String user, String nameStartsWith, String type, String sizeConstraint, String oldestFirst, String newestLast, boolean createPath, AsyncCallback<FileDetails2> callback);
   void runScript(boolean stopOnError, String interpreter, String scriptCode, String[] logFile, AsyncCallback<String> callback);

   void getFileItems(String root, String localPath, AsyncCallback<FileItem[]> callback);
   void getHomeDirectory(String login, AsyncCallback<String> callback);
   void copyFiles(String[] sourcePath, String sourceName, String targetPath, String[] targetName, AsyncCallback<String> callback);
   void authenticate(String login, String password, String url, AsyncCallback<LinkSettings> asyncCallback);

   void getRootEntries(final AsyncCallback<FileAttributes[]> callback);
   void getDirectoryListing(String path, AsyncCallback<DirectoryListing> asyncCallback);
   void zipFiles(String login, String archiveAbsolutePath, String ignore, String localPath, AsyncCallback<String> callback);
   void unzipFiles(String login, String archiveAbsolutePath, String ignore, String[] localPath, AsyncCallback<String> callback);
   void compressFiles(String root, String archiveName, String[] names, AsyncCallback<String> callback);

   /**
    * Void pairs with the void synchronous method; success is signalled by onSuccess(null).
    */
   void setPermissions(String path, String data, String username, AsyncCallback<Void> callback);
   void getFileInfo(String path, String name, String getDigest, boolean digest, AsyncCallback<FileInfo> callback);

   void fileExists(String root, String dataAbsolutePath, String overwrite, String ignoreCase, AsyncCallback<Boolean> callback);
   
   void saveFile(boolean successMessageRequired, String  login, String filePath, String content, AsyncCallback<OperationResult> callback);

   void searchContent(String root, String localPath, String[] patterns, boolean caseSensitive, int levels, boolean keepPath, String ignore, String beginsWithText, String endsWithText, String notContainingText, String removePrefix, String addPrefix, boolean includeSubfolders, AsyncCallback<String> callback);
   void searchFiles(String path, String pattern, String criteria, String exists, long modifiedAfter, long modifiedBefore, AsyncCallback<SearchResult2> callback);
}
