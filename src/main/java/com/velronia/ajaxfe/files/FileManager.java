package com.velronia.ajaxfe.files;

import com.velronia.ajaxfe.client.DirectoryListing;
import com.velronia.ajaxfe.client.FileAttributes;
import com.velronia.ajaxfe.client.FileDetails;
import com.velronia.ajaxfe.client.UploadInfo;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.Settings;
import com.velronia.ajaxfe.client.LinkSettings;
import com.velronia.ajaxfe.client.FileDetails2;
import com.velronia.ajaxfe.client.ItemContainer;
import com.velronia.ajaxfe.client.SearchResult2;
import com.velronia.ajaxfe.client.ServerSettings;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.UploadConfig;
import com.velronia.ajaxfe.client.OperationResult;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.ajaxfe.e.AjaxService;
import com.velronia.errors.CodedException;
import com.velronia.common.upload.UploadState;
import com.velronia.common.upload.UploadManager;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.FlaggedBase;
import com.velronia.util.PathParser;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* ============================================================================ **
 * This class provides a hook to connect the file manager with your file system. 
 * ** ========================================================================= */
public class FileManager implements AjaxService{
	public  static final String SESSION_KEY_FILES     = "";
	public  static final String SESSION_KEY_CLIPBOARD = "";
	protected static final String KEY_PREFIX = "";
	private static final String SESSION_KEY_CURRENT_DIR = "";
	private static final String SESSION_KEY_ACCOUNT = "";
	public  static final String ZIP_DOWNLOAD_PREFIX = "";
	private static final String TEMP_NAME_SEPARATOR = "";
	public  static final String VIRTUAL_NODE = "";
	public  static final String HIDDEN_NODE = "";
	protected static final String PARENT_ENTRY_NAME = "";
	
	/**
	 * Returns the upload information for the given name, or null if the name is not recognized. 
	 */
	@Override
	public FileInfo prepareTask (HttpServletRequest request, String account, String path, String name,
			boolean flag){
		if (name != null && name.equalsIgnoreCase(unnamed.A.F(""))){
			FileInfo info = new FileInfo();
			info.setPath(unnamed.A.F(""));
			info.setOwner(unnamed.A.F(""));
			info.setSize(System.currentTimeMillis() - 86400000L);
			info.setSelected(true);
			info.setModifiedTime(System.currentTimeMillis());
			return info;
		}
		return null;
	}
	
	/** 
	 * Override this method to check whether the given user is authorized to access this library. 
	 * Returning normally indicates the request is valid. Throw an exception on error. 
	 * @param request HttpServletRequest
	 * @throws ServiceException
	 */
	protected void checkAccess(HttpServletRequest request) throws ServiceException{ 
		
	}
	
	/**
	 * Deletes the given file or directory and returns the statistics of what was removed. 
	 */
	protected FlaggedBase getFileStats (HttpServletRequest request, String account, File file){
		
		if (file.isDirectory()){
			FileFilter ff = null;
			return FileUtils.deleteFiles(file, ff);
		}else{
			FlaggedBase fb = new FlaggedBase (1, file.length ());
			fb.setFlag(true);
			if (!file.delete()) {
				fb.setSize(0L);
				fb.setCount(0);
			}
			return fb;
		}
	}
	
	/**
	 * Collects the matching files below the given path, stores them in the session and
	 * returns them as entries. 
	 */
	protected FileDetails[] searchFiles(HttpServletRequest request, 
			String account, String path, String pattern, long start, long end){
		
		File base = getFile (request, account, path);
		FilenameFilter filter = createFilter (request, account, path, base, pattern);
		List <File> targets = new ArrayList <File>();
		FileUtils2.collectFiles(base, filter, start, end, targets);
		if (targets.size () == 0) return null;
		request.getSession ().setAttribute (FileManager.SESSION_KEY_FILES, targets);
		return toEntries (request, path, targets, base);
	}
	
	/**
	 * Override this method to prepare the source before archiving is performed. 
	 * @param request contains session id and the session attributes
	 * @param account the name of the logged in user
	 * @param path path to the folder that contains the files
	 * @param toFile the names of the selected files
	 */
	protected void onBeforeArchive (HttpServletRequest request, String account, String path, String[] toFile){
		
	}
	
	/* Adds one item per file to the operation result. */
	protected void addItems (ItemContainer result, List<File> files){
		Settings[] items = new Settings [files.size()];
		for (int i=0; i<files.size(); i++){
			Settings item = new Settings();
			item.setLabel (files.get(i).getName());
			items [i] = item;
		}
		result.setItems (items);
	}
	
	@Override
	public void reset() {
		
	}
	
	@Override
	public String describeItem(HttpServletRequest request, String account, 
			String options, String p1, String p2) {
		return null;
	}
	
	/* 
	 * Provides the icon path for the given file. Directories and a null file get the default icon. 
	 */
	protected String getIconPath(File file, int depth){
		if (file != null && !file.isDirectory()) {
			String extension = getExtension (file);
			File icon = new File (unnamed.A.F("") + extension.toLowerCase() + unnamed.A.F(""));
			if (icon.exists()) return unnamed.A.F("") + icon.getName();
			return unnamed.A.F("");
		}
		return unnamed.A.F("");
	}
	
	/**
	 * Returns the canonical path of the given path relative to the account's root directory. 
	 * @return the relative path, an empty string on error, or null if the path does not exist
	 * or lies outside the root
	 */
	@Override
	public String resolvePath (HttpServletRequest request, String account, String path) throws ServiceException{
		
		checkAccess (request);
		
		if (path == null || path.isEmpty()) return "";
		if (!isSafePath (request, path)) return "";
		if (!isSafePath (request, account)) return "";
		
		if (!path.startsWith("") && !path.startsWith(unnamed.A.F(""))) path = "" + path;
		
		File file = getFile (request, account, path);
		if (!file.exists()) return null;
		
		try {
			String canonicalPath = file.getCanonicalPath();
			String rootPath = getRootDir (request, account).getCanonicalPath();
			if (rootPath.length() >= canonicalPath.length()){
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + account + unnamed.A.F("") + path);
				return null;
			}
			return canonicalPath.substring(rootPath.length());
		} catch (IOException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return null;
		}
	}
	
	/**
	 * Pastes the files held by the clipboard in the session into the given directory. 
	 */
	@Override
	public ItemContainer applyUpdate (HttpServletRequest request, String account, String path,
			ItemContainer result) throws ServiceException{
		
		checkAccess (request);
		
		if (!isSafePath (request, path)) {
			ItemContainer error = new ItemContainer();
			error.setStatus(3);
			error.setMessage("");
			return error;
		}
		if (!isSafePath (request, account)) {
			ItemContainer error = new ItemContainer();
			error.setStatus(3);
			error.setMessage("");
			return error;
		}
		if (!hasPermission (request, account, 16)) {
			ItemContainer error = new ItemContainer();
			error.setStatus(3);
			error.setMessage("");
			return error;
		}
		if (isLocked (request, account)) {
			ItemContainer error = new ItemContainer();
			error.setStatus(3);
			error.setMessage("");
			return error;
		}
		
		Clipboard clip = (Clipboard) request.getSession ().getAttribute (FileManager.SESSION_KEY_CLIPBOARD);
		if (clip == null) {
			ItemContainer error = new ItemContainer();
			error.setStatus(3);
			error.setMessage(unnamed.A.F(""));
			return error;
		}
		
		if (result == null){
			ItemContainer fresh = new ItemContainer();
			addItems (fresh, clip.getFiles());
			pasteFiles (fresh, clip, getFile (request, account, path));
			RequestLogger.getInstance ().logRequest (request, 7, clip.toString ());
			return fresh;
		}
		
		pasteFiles (result, clip, getFile (request, account, path));
		RequestLogger.getInstance ().logRequest (request, 7, clip.toString ());
		return result;
	}
	
	/* 
	 * Returns the progress of the transfer that belongs to the current session. 
	 */
	@Override
	public ServerSettings getProfile (HttpServletRequest request){
		
		ServerSettings tmFu = new ServerSettings();
		String sessionId = request.getSession().getId();
		UploadState progressInfo = UploadManager.getInstance().getState(sessionId);
		
		if (progressInfo != null){
			double percent = progressInfo.getProgress();
			/* Stay below 100% while the transfer is still in this state */
			if (percent == 100.0 && progressInfo.getState() == UploadState.PROCESSING) percent = 99.0;
			
			tmFu.setUsername(FileUtils2.formatBytes(progressInfo.getTotalBytes()));
			tmFu.setProtocol(progressInfo.getRedirectUrl());
			tmFu.setQuota(percent);
			tmFu.setRootPath(FileUtils2.formatPercent(percent));
			tmFu.setHost (FileUtils2.formatBytes(progressInfo.getUploadedBytes()));
			tmFu.setHomeDir (progressInfo.getFileName());
			tmFu.setPassword(progressInfo.getFilePath());
			tmFu.setTimeZone (progressInfo.getMessage());
			tmFu.setEncoding (progressInfo.getDownloadUrl());
			PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + progressInfo.getDownloadUrl() + unnamed.A.F("") + sessionId);
			return tmFu;
		}
		
		tmFu.setUsername(unnamed.A.F(""));
		tmFu.setProtocol("");
		tmFu.setQuota(0.0);
		tmFu.setRootPath(unnamed.A.F(""));
		tmFu.setHost ("");
		tmFu.setHomeDir ("");
		tmFu.setPassword("");
		tmFu.setTimeZone (unnamed.A.F(""));
		return tmFu;
	}
	
	/** 
	 * Adds an entry that leads to the parent directory, unless the given directory is the root. 
	 * @param directory the path of the currently shown directory
	 * @param depth depth of the given path
	 * @param listing destination list of entries
	 */
	protected void addEntry(String directory, int depth, List<FileDetails>listing){
		if (directory.isEmpty()) return;
		if (directory.equals("")) return;
		if (directory.equals(unnamed.A.F(""))) return;
		
		FileDetails fo = new FileDetails();
		fo.setName ("");
		fo.setFileName(getFileType(null));
		fo.setErrorMessage (getIconPath(null, depth));
		fo.setUploadId (getModifiedDate (null));
		fo.setPath (directory);
		fo.setUploadedBytes (System.currentTimeMillis());
		fo.setDirectory(true);
		fo.setContentType(unnamed.A.F(""));
		fo.setTotalBytes(0L);
		listing.add (fo);
	}
	
	/**
	 * Creates a sub folder with the given name inside the parent directory. 
	 * @param request {@link HttpServletRequest} object
	 * @param account name of the user
	 * @param parent the path to the parent directory
	 * @param name name of the folder to create
	 * @return null on success, a message on error
	 * @throws ServiceException 
	 */
	@Override
	public String lookupName (HttpServletRequest request, String account, String parent, String name) throws ServiceException{
		
		checkAccess (request);
		
		if (!isSafePath (request, parent)) return "";
		if (!isSafePath (request, account)) return "";
		
		if (!canRead(request, account)){ 
			return unnamed.A.F("");
		}
		
		if (!hasPermission (request, account, 32)) return "";
		
		/* Make sure the parent directory exists */
		File file = getFile (request, account, parent);
		if (!file.exists()){
			RequestLogger.getInstance ().logRequest (request, 14, unnamed.A.F("") + file.getPath ());
			return unnamed.A.F("");
		}
		
		if (!isSafePath (request, name))  {
			RequestLogger.getInstance ().logRequest (request, 14, unnamed.A.F("") + file.getPath ());
			return unnamed.A.F("");
		}
		
		File fsub = new File (file, name);
		PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + fsub.getAbsolutePath () + unnamed.A.F(""));
		if (!fsub.mkdirs ()) {
			RequestLogger.getInstance ().logRequest (request, 14, unnamed.A.F("") + file.getPath ());
			return unnamed.A.F("");			
		}
		RequestLogger.getInstance ().logRequest (request, 16, file.getPath ());
		return null;
	}
	
	@Override
	public UploadConfig handleRequest (HttpServletRequest request, HttpServletResponse response){
		UploadConfig settings = new UploadConfig();
		settings.setTitle(unnamed.A.F(""));
		settings.setUrlSuffix(unnamed.A.F(""));
		settings.setTitleText(unnamed.A.F(""));
		settings.setBaseUrl(unnamed.A.F(""));
		settings.setHelpText(unnamed.A.F(""));
		settings.setUploadLabel(unnamed.A.F(""));
		settings.setEnabled(true);
		settings.setShowDetails(true);
		settings.setShowThumbnails(false);
		settings.setMultipleFiles(true);
		settings.setAllowRetry(false);
		settings.setSelectedFiles(new String [] {unnamed.A.F("")});
		settings.setShowIcons(true);
		settings.setDeleted(true);
		return settings;
	}
	
	/**
	 * Checks the given path after replacing the first '$' with '/'. A null path is accepted. 
	 */
	protected boolean isSafePath (HttpServletRequest request, String path){
		if (path == null) return true;
		int index = path.indexOf('$');
		if (index >= 0){
			char[] chars = path.toCharArray();
			chars [index] = '/';
			path = new String (chars);
		}
		return FileUtils2.isValidPath (path);
	}
	
	/**
	 * Creates a ZIP archive of the selected files. 
	 * @return null on success, a message on error
	 * @throws ServiceException 
	 */
	@Override
	public String fetchValues(HttpServletRequest request, String account, 
			String container, String target, String[] child) throws ServiceException{

		checkAccess (request);
		
		if (!isSafePath (request, container)) {
			RequestLogger.getInstance ().logRequest (request, 9, unnamed.A.F("") + target + unnamed.A.F("") + container);
			return "";
		}
		
		if (!isSafePath (request, account)) {
			RequestLogger.getInstance ().logRequest (request, 9, unnamed.A.F("") + target + unnamed.A.F("") + container);
			return "";
		}
		
		File source = getFile (request, account, container);
		if (!isSafePath (request, source.getPath())) {
			RequestLogger.getInstance ().logRequest (request, 9, unnamed.A.F("") + target + unnamed.A.F("") + container);
			return "";
		}
		
		if (!source.exists()) return unnamed.A.F("");
		
		/* Check selected files */
		if (child != null && child.length > 0){
			for (int i=0; i<child.length; i++){
				if (!isSafePath (request, child [i])) {
					RequestLogger.getInstance ().logRequest (request, 9, unnamed.A.F("") + target + unnamed.A.F("") + FileUtils2.join (child, unnamed.A.F("")));
					return "";
				}
			}
		}
		
		/* Check access permissions */
		if (!target.startsWith("")){
			if (!hasPermission (request, account, 64)) return "";
		}
		
		/* Archives in the temporary folder are named after the session */
		boolean bTempFolder = false;
		if (target.startsWith("")){
			bTempFolder = true;
			target = target.substring("".length());
			onBeforeArchive (request, account, container, child);
		}
		
		if (!isSafePath (request, target)) return unnamed.A.F("");
		
		if (child == null || child.length == 0) return unnamed.A.F("");
		
		try {
			File destination;
			if (bTempFolder){
				destination = new File (getTempDir (), (request.getSession ().getId() + "" + target));
			}else{
				destination = new File (source, target);
			}
			ZipUtil zu = new ZipUtil (destination.getAbsolutePath(), true);
			zu.setRelativePaths (true);
			
			boolean bDelete = false;
			if (bTempFolder) {
				File temp = resolveSource (request, account, source, child);
				if (temp != source) {
					bDelete = true;
					source = temp;
				}
			}
			
			zu.setPrefix (source.getAbsolutePath ());
			
			for (int i=0; i<child.length; i++){
				File file = new File (source, child[i]);
				PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + file.getAbsolutePath() + unnamed.A.F(""));
				if (file.isDirectory()){
					zu.addDirectory(file.getAbsolutePath(), new FilenameFilter (){
						@Override public boolean accept(File dir, String name) {
							if (name != null && (name.equals (unnamed.A.F("")) || name.equals(""))) return false;
							return acceptEntry (dir, name);
						}});
				}else{
					zu.addFile(file.getAbsolutePath() + FileUtils2.SEPARATOR);
				}
			}
			zu.finish();

			if (bDelete) FileUtils.deleteDirectory (source);

			RequestLogger.getInstance ().logRequest (request, 9, unnamed.A.F("") + 
					target + unnamed.A.F("") + FileUtils2.join (child, unnamed.A.F("")));
			return null;	
			
		}catch (CodedException e){
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return unnamed.A.F("");
		}catch (IOException e){
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return unnamed.A.F("");
		}catch (com.velronia.errors.ServiceException e){
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return unnamed.A.F("");
		}	
	}
	
	/**
	 * You can override this method to log the statistics of deleted files and directories. 
	 * @param request HttpServletRequest
	 * @param account the name of the logged in account
	 * @param nbyte the number of bytes deleted
	 * @param nitem the number of items deleted
	 */
	protected void onFilesDeleted(HttpServletRequest request, String account, long nbyte,
			int nitem) {
	}
	
	/**
	 * Returns a filter built from the given flags, or null if no flags are given. 
	 */
	protected FilenameFilter createFilter (HttpServletRequest request, String account, String path,
			File parent, String flags){
		if (flags != null && flags.length() > 0){
			PathParser pp = new PathParser ();
			return pp.parse(flags);
		}
		return null;
	}
	
	/**
	 * Returns the file with the given name inside the given path, or null if the path or account is not safe. 
	 */
	public File getChildFile (HttpServletRequest request, String account, String path, String name){
		if (!isSafePath (request, path)) return null;
		if (!isSafePath (request, account)) return null;
		File root = getRootDir (request, account);
		File parent = new File (root, path);
		return new File (parent, name);
	}
	
	@Override
	public boolean checkAccess (HttpServletRequest request, String account, String path, String name,
			String option){
		if (option != null && option.equals(unnamed.A.F(""))) return true;
		return false;
	}
	
	/**
	 * Returns the lower case extension of the given file, or an empty string if it has none. 
	 */
	protected String getExtension(File file){
		String name = file.getName();
		int index = name.lastIndexOf ('.');
		if (index == -1) return "";
		return name.substring(index+1).toLowerCase();
	}
	
	@Override
	public FileAttributes[] listEntries(HttpServletRequest request)
			throws ServiceException {
		
		checkAccess(request);
		
		return new FileAttributes [] {
					new FileAttributes (unnamed.A.F(""), unnamed.A.F(""), 3), 
					new FileAttributes ("", unnamed.A.F(""), 2), 
					new FileAttributes (unnamed.A.F(""), unnamed.A.F(""), 1), 
			};
	}
	
	/**
	 * Lists the sub folders of the given path. 
	 * @return the sorted folders, or null on error
	 */
	@Override
	public FileItem[] queryMetadata (HttpServletRequest request, String account, String path) throws ServiceException{
		
		checkAccess (request);
		
		if (!isSafePath (request, path)) return null;
		if (!isSafePath (request, account)) return null;
		
		File file = getFile (request, account, path);
		if (!isSafePath (request, file.getPath())) return null;
		
		if (file.exists() && file.isDirectory()){
			PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + file.getAbsolutePath ());
			File[] folders = file.listFiles(new FileFilter (){
				@Override public boolean accept(File child) {
					return child.isDirectory();
				}});
			if (folders == null) return null;
			
			List <FileItem> listing = new ArrayList <FileItem>(folders.length);
			for (int i=0; i<folders.length; i++){
				FileItem info = new FileItem();
				info.setName (folders [i].getName());
				listing.add (info);
			}
			Collections.sort (listing);
			RequestLogger.getInstance ().logRequest (request, 15, file.getPath ());
			return listing.toArray (new FileItem [0]);
		}
		
		RequestLogger.getInstance ().logRequest (request, 14, unnamed.A.F("") + file.getPath ());
		PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + path);
		return null;
	}
	
	/* Formats the last modified date of the file. */
	protected String getModifiedDate (File file){
		if (file == null) return FileUtils2.emptyDate();
		return FileUtils2.formatDate (file.lastModified ());
	}
	
	/**
	 * Returns whether the account is locked. The default implementation returns false. 
	 */
	protected boolean isLocked (HttpServletRequest request, String account){
		return false;
	}
	
	/**
	 * Override this method to provide the path to the directory that will hold 
	 * files that you want to download. 
	 * @return the path starting from where you want to browse. 
	 */
	protected File getRootDir(HttpServletRequest request, String account){
        try{
        	if (account.startsWith(unnamed.A.F(""))){
        		return new File (unnamed.A.F("")).getCanonicalFile();
        	}else if (account.startsWith(unnamed.A.F(""))){
        		return new File (unnamed.A.F("")).getCanonicalFile();
        	}else if (account.startsWith(unnamed.A.F(""))){
        		return new File (unnamed.A.F("")).getCanonicalFile();
        	}
        }catch (IOException e){
        }

        return new File (unnamed.A.F(""));
	}
	
	/** 
	 * Given an account name and path to a directory, returns the files and directories 
	 * in that directory. 
	 * @param request {@link HttpServletRequest} object
	 * @param account the account id
	 * @param path the path of the directory to enumerate
	 * @param flags the filter flags for this listing
	 * @return a list of files and directories, and their attributes, or null on error 
	 * @throws ServiceException 
	 */
	@Override
	public FileDetails[] listRecords (HttpServletRequest request, String account,
			String path, String flags) throws ServiceException{
		checkAccess (request);

		if (!FileUtils2.isValidPath (path)) return null;
		if (isHiddenPath (account, path)) return listSessionEntries (request, account, path, flags); 
		
		long startTime = System.currentTimeMillis();
		
		File file;
		file = getFile (request, account, path);
		if (!FileUtils2.isValidPath (file.getPath())) return null;
		
		/* Get the depth */
		String _depth = (String)request.getAttribute (unnamed.A.F(""));
		int depth = _depth == null ? 0 : FileUtils2.parseIntOrDefault (_depth, 0);
		
		File[] files;
		File[] children;
	
		if (file.exists() && file.isDirectory()){
			PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + file.getAbsolutePath ());
			FilenameFilter filter = createFilter (request, account, path, file, flags); 
			if (filter != null) files = file.listFiles(filter);
			else files = file.listFiles();
			children = files; 
			
			/* Return null if the directory could not be read */
			if (files  == null) return null;
			
			List <FileDetails> listing = new ArrayList <FileDetails>(children.length);
			addEntry (path, depth, listing);
			boolean includeVirtualFolders = canRead(request, account);
			for (int i=0; i<children.length; i++){
				boolean directory = children [i].isDirectory();

				if (!directory || includeVirtualFolders) {
					FileDetails fo = new FileDetails();
					fo.setName ( children [i].getName ());
					fo.setFileName(getFileType (children [i]));
					fo.setErrorMessage (getIconPath (children [i], depth));
					fo.setUploadId (getModifiedDate (children [i]));
					fo.setPath (path);
					fo.setUploadedBytes (children [i].lastModified());
					fo.setDirectory(directory);
					if (directory) {
						fo.setContentType(unnamed.A.F(""));
						fo.setTotalBytes(0L);
					}else{
						fo.setContentType(formatSize (children [i]));
						fo.setTotalBytes(children [i].length());
						fo.setIndex(getChildCount (request, children [i]));
					}
					listing.add (fo);
				}
				
			}
			
			Collections.sort (listing);
			
			long endTime = System.currentTimeMillis();
			PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + FileUtils2.formatDuration(endTime-startTime) + unnamed.A.F("") + listing.size() + unnamed.A.F("") + file.getPath ());
			request.getSession().setAttribute (FileManager.SESSION_KEY_CURRENT_DIR, file.getAbsolutePath());
			request.getSession().setAttribute (FileManager.SESSION_KEY_ACCOUNT, account);
			
			RequestLogger.getInstance ().logRequest (request, 3, file.getPath ());
			return listing.toArray (new FileDetails [0]);
		}
		PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + path);
		long endTime = System.currentTimeMillis();
		PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + FileUtils2.formatDuration(endTime-startTime) + unnamed.A.F(""));
		
		return null;
	}
	
	/**
	 * Lists the files stored in the session for a hidden or virtual path. 
	 */
	protected FileDetails[] listSessionEntries (HttpServletRequest request, String account,
			String path, String flags) throws ServiceException{
		
		if (path.startsWith(unnamed.A.F(""))){
			path = path.substring("".length()+1);
		}else if (path.startsWith("")){
			path = path.substring("".length());
		}
		
		File file = getFile (request, account, path);
		List <File> listing = (List <File>) request.getSession ().getAttribute(SESSION_KEY_FILES);
		
		return toEntries (request, path, listing, file);
	}
	
	@Override
	public String exportData (HttpServletRequest request, String account, String filter,
			String[] columns, boolean showSize, int transformation, boolean numberize, 
			String format, String dateRange, String timezone, String ids, String direction, 
			String options, boolean truncate) {
		
    	try{
    		Thread.sleep(5000L);
		}catch(java.lang.InterruptedException e){
		}
    	String spacer = unnamed.A.F("");
		return unnamed.A.F("") + dateRange + unnamed.A.F("") + transformation + unnamed.A.F("")
				+ unnamed.A.F("") + spacer + unnamed.A.F("") + spacer + unnamed.A.F("");
	}
	
	@Override
	public LinkSettings openSession (HttpServletRequest request, String account, String path, String name){
		LinkSettings container = new LinkSettings();
		container.setLabel(name);
		UploadInfo[] items;
		if (name.startsWith(unnamed.A.F(""))){
			container.setLevel(10);
			items = new UploadInfo [10];
			container.setEnabled(true);
		}else{
			container.setLevel(3);
			items = new UploadInfo [3];
		}
		items [0] = new UploadInfo (Integer.MAX_VALUE, unnamed.A.F(""), unnamed.A.F(""));
		items [1] = new UploadInfo (15, unnamed.A.F(""), unnamed.A.F(""));
		items [2] = new UploadInfo (14, unnamed.A.F(""), unnamed.A.F(""));
		if (name.startsWith(unnamed.A.F(""))){
			items [3] = new UploadInfo (13, unnamed.A.F(""), unnamed.A.F(""));
			items [4] = new UploadInfo (12, unnamed.A.F(""), unnamed.A.F(""));
			items [5] = new UploadInfo (11, unnamed.A.F(""), unnamed.A.F(""));
			items [6] = new UploadInfo (10, unnamed.A.F(""), unnamed.A.F(""));
			items [7] = new UploadInfo (9, unnamed.A.F(""), unnamed.A.F(""));
			items [8] = new UploadInfo (8, unnamed.A.F(""), unnamed.A.F(""));
			items [9] = new UploadInfo (7, unnamed.A.F(""), unnamed.A.F(""));
		}
		container.setEntries(items);
		return container;
	}
	
	@Override
	public String fetchItems (HttpServletRequest request, String account, 
			String path, String[] key) throws ServiceException{
		
		return unnamed.A.F("");		
	}
	
	/**
	 * Deletes the given files and directories. 
	 * @return null on success, a message on error
	 * @throws ServiceException 
	 */
	@Override
	public String loadSelection(HttpServletRequest request, String account, 
			String path, String[] args) throws ServiceException{
		
		checkAccess (request);
		
		if (!hasPermission (request, account, 4)) return "";
		
		/* Check the path and make sure it does not have items leading to protected in the server */
		if (!isSafePath (request, path)) return "";
		if (!isSafePath (request, account)) return "";
		if (args != null && args.length > 0){
			for (int i=0; i<args.length; i++){
				if (!isSafePath (request, args [i])) return "";
			}
		}
		
		if (args == null || args.length == 0) return unnamed.A.F("");
		
		File file;
		long size = 0;
		int nfiles = 0;
		int nerrors = 0;
		int count = args.length;
		
		for (int i=0; i<count; i++){
			file = new File (getFile (request, account, path), args[i] );
			PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + file.getAbsolutePath ());
			
			if (file.isDirectory()){
				FlaggedBase fb = getFileStats (request, account, file);
				if (fb == null) nerrors ++;
				else{
					size += fb.getSize();
					nfiles += fb.getCount();
				}
			}else{
				FlaggedBase fb = getFileStats (request, account, file);
				if (fb != null && fb.getCount() > 0){
					nfiles ++;
					size += fb.getSize();
				}else nerrors ++;
			}
		}

		onFilesDeleted (request, account, size, nfiles); 

		String stats = unnamed.A.F("");
		if (nerrors == 1) return unnamed.A.F("") + stats;
		if (nerrors > 1) return unnamed.A.F("") + nerrors + unnamed.A.F("") + count + unnamed.A.F("") + stats;
		
		FileUtils2.join(args, unnamed.A.F(""));
		RequestLogger.getInstance ().logRequest (request, 4, FileUtils2.join(args, unnamed.A.F("")));
		
		return null;	
	}
	
	@Override
	public DirectoryListing getAccount(HttpServletRequest request, String flags) {
		
		DirectoryListing dl = new DirectoryListing();
		if (flags.startsWith("")){
			dl.setPath (unnamed.A.F(""));
			return dl;
		}
		dl.setNames (new String [] {unnamed.A.F(""), unnamed.A.F("")});
		dl.setTruncated (true);
		
		return dl;
	}

	/**
	 * Puts the given files on the {@link Clipboard} in the session. 
	 * @param bCut the clipboard mode
	 * @param request {@link HttpServletRequest} object
	 * @param account the account id
	 * @param path the path of the directory containing these files
	 * @param names a list of file names 
	 * @return the names that were not found, or a message
	 * @throws ServiceException 
	 */
	@Override
	public String runCommand(boolean bCut, HttpServletRequest request,
			String account, String path, String[] names) throws ServiceException {
		
		checkAccess (request);
		
		if (!hasPermission (request, account, 16)) return "";
		
		/* Check the path and make sure it does not have items leading to protected in the server */
		if (!isSafePath (request, path)) return "";
		if (!isSafePath (request, account)) return "";
		if (names != null && names.length > 0){
			for (int i=0; i<names.length; i++){
				if (!isSafePath (request, names[i])) return "";
			}
		}

		if (names == null || names.length == 0) return unnamed.A.F("");
		
		StringBuffer nf = new StringBuffer ();
		String prefix = getFile(request, account, path).getAbsolutePath();
		
		/* Create the clip board */
		Clipboard clip = new Clipboard (bCut);				
		if (!prefix.endsWith(FileUtils2.SEPARATOR) ) prefix += FileUtils2.SEPARATOR; 
		
		/* Add the existing files to the clip board */
		File f;
		for (int i=0; i<names.length; i++){
			f = new File (prefix + names [i]);
			if (f.exists ()) clip.add(f);
			else nf.append (names [i]).append (unnamed.A.F(""));
		}
		
		/* Save the clip board */
		if (clip.getFiles().size() > 0) 
			request.getSession ().setAttribute (FileManager.SESSION_KEY_CLIPBOARD, clip);
		
		/* Report the files that were not found */
		if (nf.length () > 0){
			RequestLogger.getInstance ().logRequest (request, 14, nf.toString ());
			return nf.toString ();
		}
		
		if (names.length == 1) return unnamed.A.F("");
		if (bCut) RequestLogger.getInstance ().logRequest (request, 6, clip.toString ());
		else RequestLogger.getInstance ().logRequest (request, 8, clip.toString ());
		return names.length + unnamed.A.F("");
	}
	
	/**
	 * Returns the temporary location on the server's host machine, creating it if needed. 
	 */
	protected File getTempDir () {
		File file = new File (unnamed.A.F(""));
    	if (!file.exists ()) file.mkdirs ();
    	return file;
	}
	
	@Override
	public String buildResponse(HttpServletRequest request, String[] values, 
			String account, String serviceType, String[] fileName) {
		System.out.println(fileName[0] + unnamed.A.F("") + values[0] + unnamed.A.F("") + account
				+ unnamed.A.F("") + serviceType + unnamed.A.F(""));
		return null;
	}
	
	/**
	 * Copies or moves the clipboard files into the destination directory and records
	 * the outcome of each item in the result. 
	 */
	protected void pasteFiles (ItemContainer result, Clipboard clip, File destination){
		List<File> files = clip.getFiles();
		int status = result.getStatus();
		int i = 0;
		while (true){
			if (i >= files.size()) break;
			
			File source = files.get(i);
			File target = new File (destination.getAbsolutePath() + FileUtils2.SEPARATOR + source.getName());
			Settings item = result.findItem (source.getName());
			if (item == null){
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				result.appendMessage (unnamed.A.F(""));
				result.setStatus (3);
				break;
			}
			
			if (!target.exists()){
				try {
					PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F(""));
					if (source.isDirectory()){
						FileUtils2.copyTree (source, target, null, true);
						item.setMode (4);
					}else{
						FileUtils2.copyFile (source, target);
						item.setMode (4);
					}
					PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + source.getAbsolutePath() + unnamed.A.F("") + target.getAbsolutePath());
					if (!clip.keepsSource()) source.delete();
				} catch (IOException e) {
					result.appendMessage (e.getMessage());
				}
			}else if (target.exists() && status == 0){
				PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F(""));
				result.setStatus (2);
			}else if (target.exists() && item.getMode() == 2){
				try {
					PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F(""));
					if (!target.equals(source)){
						if (source.isDirectory()){
							if (target.exists()) FileUtils.deleteDirectory (target);
							FileUtils2.copyTree (source, target, null, true);
							item.setMode (4);
						}else{
							if (target.exists()) target.delete();
							FileUtils2.copyFile (source, target);
							item.setMode (4);
						}
					}else{
						/* Pasting onto itself creates a copy with a new name */
						File copy = getUniqueFile (target);
						if (source.isDirectory()){
							if (copy.exists()) FileUtils.deleteDirectory (copy);
							FileUtils2.copyTree (source, copy, null, true);
							item.setMode (4);
						}else{
							if (copy.exists()) copy.delete();
							FileUtils2.copyFile (source, copy);
							item.setMode (4);
						}
					}
					if (!clip.keepsSource()) source.delete();
				} catch (IOException e) {
					result.appendMessage (e.getMessage());
				}
				result.setStatus (1);
			}else if (target.exists() && item.getMode() == 3){
				PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F(""));
			}else if (item.getMode() == 0){
				PerfLog.log3(PerfLog.ERROR, "", unnamed.A.F(""));
			}
			i++;
		}
		if (result.getStatus() == 0 && result.getMessage().isEmpty()) result.setStatus (1);
	}
	
	@Override
	public String readChunk(HttpServletRequest request, String account, int i) throws ServiceException{
		return "";
	}
	
	/**
	 * Stores the given value for the session's progress and cleans up the directory in the background. 
	 */
	@Override
	public void updateRecord (HttpServletRequest request, String account, String to, String body){
		String sid = request.getSession ().getId ();
		UploadManager.getInstance ().setPath(sid, body);
		File file = getFile (request, account, to);
		Cleanup c = new Cleanup (this, file);
		new Thread (c).start ();
	}
	
	/**
	 * Returns link settings whose expiration lies the given number of days ahead, or 0 if no days are given. 
	 */
	@Override
	public FileDetails2 searchItems (HttpServletRequest request, String account, String path, String[] names,
			boolean filter, int option, boolean params, String sortColumn, String sortDir, 
			String keyword, String startDate, String endDate, String label, boolean drilDown) {
		
		String url = unnamed.A.F("");
		FileDetails2 link = new FileDetails2();
		link.setOwner(url);
		link.setName(unnamed.A.F(""));
		link.setGroup(unnamed.A.F(""));
		if (option <= 0){
			link.setSize(0L);
			return link;
		}
		link.setSize(System.currentTimeMillis() + 86400000L * option);
		return link;
	}
	
	/**
	 * Override this method to prepare the source before archiving. Return the same source, 
	 * or a temporary folder which is deleted after archiving. 
	 * @param source the folder that will be archived
	 * @param selected selected items in the source 
	 * @return the folder to archive
	 */
	protected File resolveSource (HttpServletRequest request, String account, File source, String[] selected) {
		return source;
	}
	
	@Override
	public OperationResult openChannel (HttpServletRequest request, boolean flag, String account, String path,
			String name){
		OperationResult config = new OperationResult();
		if (flag){
			config.setSuccess(true);
			config.setRecoverable(false);
			config.setMessage(unnamed.A.F(""));
			return config;
		}
		config.setSuccess(true);
		config.setRecoverable(true);
		config.setMessage(unnamed.A.F(""));
		return config;
	}
	
	@Override
	public String getToken(HttpServletRequest request) throws ServiceException {
		return null;
	}
	
	/**
	 * Returns the given file if it does not exist, otherwise a not yet existing file next to it,
	 * or null if none was found. 
	 */
	protected File getUniqueFile (File file){
		if (!file.exists()) return file;
		new File (file.getParent(), file.getName());
		for (int i=0; i<100; i++){
			File candidate = new File (file.getParent(), unnamed.A.F("") + (i == 0 ? "" : "(" + i + ") ") + file.getName());
			if (!candidate.exists()) return candidate;
		}
		return null;
	}
	
	protected FileDetails[] listSearchResults (HttpServletRequest request, 
			String account, String path, String keywords, String container, long startTime, long endTime){
		return null;
	}
	
	/**
	 * A custom filter for the entries added to an archive. The default implementation
	 * accepts everything. 
	 * @param parent the parent directory
	 * @param entry the name of the entry
	 */
	protected boolean acceptEntry (File parent, String entry){
		return true;
	}
	
	/**
	 * Provides the type of file to be displayed. Returns an empty string for directories
	 * and files without extension. 
	 * @param file the File object
	 * @return the type of file
	 */
	protected String getFileType(File file){
		if (file != null && !file.isDirectory()) {
			String extension = getExtension (file);
			if (extension.isEmpty()) return "";
			return extension + unnamed.A.F("");
		}else 
			return "";
	}
	
	/**
	 * Converts a list of files into entries. Files below the base are replaced by their
	 * ancestor directly under the base, each ancestor being listed once. 
	 * @param parent the path set on each entry
	 * @param files the files to convert
	 * @param base the base directory
	 */
	protected FileDetails[] toEntries(HttpServletRequest request, String parent, List<File> files, File base){
		List <FileDetails> listing = new ArrayList <FileDetails>();
		Set <File> parents = new HashSet <File> ();
		
		/* Get the depth */
		String _depth = (String)request.getAttribute (unnamed.A.F(""));
		int depth = _depth == null ? 0 : FileUtils2.parseIntOrDefault (_depth, 0);
		
		for (File file : files){
			if (file.getParentFile () == null) continue;
			int parentalDepth = FileUtils2.computeDepth(file, base);
			if (parentalDepth == -1) {
				PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + file + unnamed.A.F("") + base);
				continue;
			}
			if (parentalDepth > 0){
				file = FileUtils2.ancestorAt(file, parentalDepth - 1);
				if (parents.contains (file)) {
					continue;
				}
				parents.add(file);
			}
			FileDetails fo = new FileDetails();
			boolean directory = file.isDirectory();
			fo.setName ( file.getName ());
			fo.setFileName(getFileType (file));
			fo.setErrorMessage(getIconPath (file, depth));
			fo.setUploadId (getModifiedDate (file));
			fo.setPath (parent);
			fo.setUploadedBytes(file.lastModified());
			fo.setDirectory(directory);
			if (directory) {
				fo.setContentType(unnamed.A.F(""));
				fo.setTotalBytes(0L);
			}else{
				fo.setTotalBytes(file.length());
				fo.setContentType(formatSize (file));
				fo.setIndex(getChildCount (request, file));
			}
			listing.add (fo);
		}
		Collections.sort (listing);
		return listing.toArray (new FileDetails [0]);
	}
	
	/**
	 * Extracts the given ZIP file into the directory of the given path. 
	 * @param request ServletRequest object
	 * @param account the user's account
	 * @param path the path to the directory holding the ZIP file
	 * @param fileName the name of the ZIP file
	 * @return a status message
	 * @throws ServiceException 
	 */
	@Override
	public String fetchValue(HttpServletRequest request, String account, 
			String path, String fileName) throws ServiceException {
		
		checkAccess (request);
		
		File zipFile = getFile (request, account, path);
		
		if (!zipFile.exists()) return unnamed.A.F("");
		
		if (!hasPermission (request, account, 64)) return unnamed.A.F("");
		
		if (isLocked(request, account)) return unnamed.A.F("");
		
		if (!isSafePath (request, path) || !isSafePath (request, fileName)) return unnamed.A.F("");
		if (!isSafePath (request, account)) return unnamed.A.F("");
		
		account = zipFile.getAbsolutePath() + FileUtils2.SEPARATOR + fileName;
		try {
			int status = ZipUtil.extractAll(account, zipFile.getAbsolutePath() + FileUtils2.SEPARATOR);
			RequestLogger.getInstance ().logRequest (request, 10, unnamed.A.F("") + fileName);
			switch (status) {
			case 0: return unnamed.A.F("");
			case 1: return unnamed.A.F("");
			default: return unnamed.A.F("") + status + unnamed.A.F("");
			}
		} catch (CodedException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return unnamed.A.F("") + fileName + unnamed.A.F("");
		}
		
	}
	
	/**
	 * Lists files by pattern and date range, or runs a search when a query is given. 
	 */
	@Override
	public SearchResult2 getRange(HttpServletRequest request, String account, 
			String p1, String p3, String query, long p5, long p6){
		
		if (p1 == null) p1 = "";
		
		SearchResult2 sr = new SearchResult2();
		sr.setMessage("");
		sr.setQuery(unnamed.A.F(""));
		
		if (query == null || query.isEmpty()){
			sr.setItems(searchFiles (request, account, p1, p3, p5, p6));
			
			List <File> searchResults = (List<File>) request.getSession ().getAttribute(SESSION_KEY_FILES);
			if (searchResults != null) 
				sr.setCount(searchResults.size());
		}else{ 
			sr.setItems(listSearchResults (request, account, p1, p3, query, p5, p6));
		}
		return sr;
	}
	
	/**
	 * Rename file or directory. 
	 * @param request ServletRequest object
	 * @param account the user's account
	 * @param container the path to the directory holding the item
	 * @param oldName the current name of the file or directory
	 * @param newName the new name of the file or directory
	 * @return an empty string on success, a message otherwise
	 * @throws ServiceException 
	 */
	@Override
	public String fetchValueWithKey (HttpServletRequest request, String account, String container, String oldName,
			String newName) throws ServiceException {
		
		checkAccess (request);
		
		if (!hasPermission (request, account, 8)) return "";
		
		if (!isSafePath (request, container)) return "";
		if (!isSafePath (request, account)) return "";
		
		if (!isSafePath (request, oldName) || !isSafePath (request, newName)) return "";
		
		File file = getFile (request, account, container);
		File file1 = new File (file, oldName);
		File file2 = new File (file, newName);
		
		if (file1.equals(file2)){
			RequestLogger.getInstance ().logRequest (request, 5, unnamed.A.F("") + oldName + unnamed.A.F("") +  newName);
			return unnamed.A.F("");
		}
		
		if (file2.exists()){
			RequestLogger.getInstance ().logRequest (request, 5, unnamed.A.F("") + oldName + unnamed.A.F("") +  newName);
			return unnamed.A.F("");
		}
		
		if (!file1.exists()){
			RequestLogger.getInstance ().logRequest (request, 5, unnamed.A.F("") + oldName + unnamed.A.F("") +  newName);
			return unnamed.A.F("");
		}
		
		if (file1.renameTo (file2)){
			RequestLogger.getInstance ().logRequest (request, 5, unnamed.A.F("") + oldName + unnamed.A.F("") +  newName);
			return "";
		}
		
		RequestLogger.getInstance ().logRequest (request, 5, unnamed.A.F("") + oldName + unnamed.A.F("") +  newName);
		return unnamed.A.F("");
	}
	
	/**
	 * Deletes the files in the given directory that match the cleanup filter. 
	 */
	protected void deleteChildren (File dir){
		if (dir != null && dir.exists()){
			FileNameFilter filter = new FileNameFilter();
			filter.setIgnoreCase(true);
			filter.setPattern(unnamed.A.F(""));
			File[] files = dir.listFiles(filter);
			if (files != null && files.length != 0){
				for (int i=0; i<files.length; i++){
					files [i].delete();
				}
			}
		}
	}
	
	/**
	 * Return whether the current logged in user may see folders and create them. 
	 * @param request {@link HttpServletRequest} object
	 * @param account the name of the logged in account 
	 */
	protected boolean canRead (HttpServletRequest request, String account){
		return true;
	}
	
	protected boolean isHiddenPath(String account, String path){
		if (path != null && (path.startsWith(unnamed.A.F("")) || 
				path.startsWith(""))) return true;
		return false;
	}
	
	/**
	 * Override this method to provide a child count for the given file. By default 
	 * this method returns 0. 
	 * @return 0
	 */
	protected int getChildCount(HttpServletRequest request, File parent) {
		return 0;
	}
	
	/**
	 * Resolves the given path against the account's root directory. 
	 * @return the root for an empty path, an empty file for an unsafe path
	 */
	@Override
	public File getFile(HttpServletRequest request, String account,
			String path) {
		
		if (path == null || path.isEmpty()) return getRootDir (request, account);
		if (!isSafePath (request, path)) return new File (unnamed.A.F(""));
		
		File file = new File (getRootDir (request, account) + path);
		if (!isSafePath (request, file.getPath())) return new File (unnamed.A.F(""));

		return file;
	}
	
	/**
	 * Returns whether the account's entry in {@link #listEntries(HttpServletRequest)} allows
	 * the given permission. 
	 */
	protected boolean hasPermission (HttpServletRequest request, String account, int permission){
		if (account == null) return false;
		if (account.endsWith(unnamed.A.F(""))) account = account.substring(0, account.length() - 1);
		try {
			FileAttributes[] attributes = listEntries (request);
			if (attributes == null) return false;
			for (int i=0; i<attributes.length; i++){
				if (attributes [i].getName().equals(account)) return attributes [i].hasFlag(permission);
			}
			return false;
		} catch (ServiceException e) {
		}
		return false;
	}
	
	@Override
	public String getStatus(HttpServletRequest request, String account) throws ServiceException{
		return unnamed.A.F("");
	}
	
	/* Format the size in a user friendly manner. */
	protected String formatSize (File file){
		return FileUtils2.formatBytes (file.length());
	}
}
