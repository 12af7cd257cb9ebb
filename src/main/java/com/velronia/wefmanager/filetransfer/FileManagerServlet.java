package com.velronia.wefmanager.filetransfer;

import com.velronia.ajaxfe.client.FileAttributes;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.files.FileManager;
import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.common.tracking.ActivityTracker;
import com.velronia.common.tracking.TrackEvent;
import com.velronia.errors.CodedException;
import com.velronia.util.AppContext;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.resource.AccessMode;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.attachments.AttachmentSaver;
import com.velronia.wefmanager.branding.LinkEntry;
import com.velronia.wefmanager.cache.LicenseStore;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.archive.ArchiveBuilder;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.web2.UploadHandler;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerServlet extends BaseServlet {	

   	/**
   	 * Builds a list from the file/directory names and forwards it to the browser.
   	 * @param f		directory for which to build the list of files
   	 * @param basePath base path of the folder the directory belongs to
   	 * @param prefix path prepended to each entry name before it is decoded
   	 */
	private void listFiles(File f, String basePath, String prefix) {
		File [] files  = f.listFiles();
      	if (files!= null) {
      		Arrays.sort (files);
	    } 

		List <LinkEntry> pathElements = new ArrayList <LinkEntry> ();
		ArchiveBuilder abb = new ArchiveBuilder();
		boolean isUserLoggedIn = abb.canAccessFolder(request, basePath);
		if (isUserLoggedIn) {
	      	// Sub folders are only listed when the folder can be accessed.
			addEntries (prefix, files, pathElements, false);
	    }
	    addEntries (prefix, files, pathElements, true);
		
	    PathTarget target = buildTarget();
	    setPathAttributes (target);
	   
		request.setAttribute(StringDecoder.decode(""), pathElements); 
				
	    forward(StringDecoder.decode(""));
	}
	
	/**
	 * Sends a message to the browser.
	 * @param message
	 */
	private void showMessage (String message) {
        request.setAttribute(StringDecoder.decode(""), message);
	    forward(StringDecoder.decode(""));
	}

	private void finishTempFile (){
	    PathTarget target = buildTarget();
	    
	    File tempFile = scanUploadedFile  (target);
	   sendFileDefault (tempFile, true);

	    // Log action 
	    RequestLogger.getInstance().logRequest (request, 11, target.file.getAbsolutePath());
	    ActivityTracker.getInstance().track(null, target.file, TrackEvent.SAVE, dispatcher.getLoginPage(), RequestUtils.getRequestKey(request), "", null, target.parentPath, 0);
	    
	    // If a new temp file was created, delete it now. 
	    if (!tempFile.equals (target.file) && tempFile.getAbsolutePath().startsWith (AppContext.getInstance().getTempPath())) {
	    	FileUtils2.deleteDirectory (tempFile.getParentFile());
	    	tempFile.delete(); 
	    }
	}
	private void showFileDetails() {
	    PathTarget target = buildTarget();
	    setPathAttributes (target);
	    
	    request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
	    request.setAttribute(StringDecoder.decode(""), target.file.getName());		// Name of the file
	    request.setAttribute("", request.getSession().getAttribute(StringDecoder.decode("")));
	    
	    // Files up to the attachment size limit get other defaults than larger files
	    String defaultFileName;
	    String formAction;
	    if (target.file.length() <= AttachmentSaver.getInstance().getMaxAttachmentSize()) {
	    	defaultFileName = StringDecoder.decode("") + target.file.getName();
	    	formAction = target.file.getName() + StringDecoder.decode("");
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	    } else {
	    	defaultFileName = StringDecoder.decode("") + target.file.getName();
	    	formAction = StringDecoder.decode("") + target.file.getName();
		    request.setAttribute(StringDecoder.decode(""), "");
	    }
	    
	    request.setAttribute(StringDecoder.decode(""), defaultFileName);
	    request.setAttribute("", formAction);
	    forward(StringDecoder.decode(""));
	}
	
	private String generateToken() {		
		final long salt = 4931;
		final long salt_2 = 4999;
		final int tokenLen = 20;

		// Characters the token is built from
		char [] tokenAlphabet = StringDecoder.decode("").toCharArray();						
				
		StringBuffer buff = new StringBuffer();
		int tokenAlpLen = tokenAlphabet.length;
		
		long rand1 = salt * FileUtils2.randomInt(0, Integer.MAX_VALUE);

		// Generate random token 
		for (int i=0; i< tokenLen; i++ ) {
			int index = FileUtils2.randomInt(0, tokenAlpLen -1);
			buff.append (tokenAlphabet [index]);
		}

		// System ID (A semi random value using system property)
		if (System.getProperty(StringDecoder.decode(""))== null) {
			System.setProperty (StringDecoder.decode(""), System.currentTimeMillis() + "");
		}
		String randSys = System.getProperty(StringDecoder.decode(""));
		buff.append(StringDecoder.decode("")).append(randSys);

		// Second number derived from the token text
		long rand2 = buff.toString().hashCode() * salt_2; 
		
		String token = rand1 + "" + buff.toString() + "" + rand2 + "" + randSys;

		return token;
	}



	/**
	 * Deletes the target into the recycle bin and shows its parent.
	 */
	private void dispatchResult(CacheFolder folder) {
	    PathTarget target = buildTarget();

		// Check permission
		if (!folder.hasPermission (target.parentPath, AccessMode.WRITE)){
			showMessage (StringDecoder.decode(""));
			return;			
		}	    
		
		RecycleBin.getInstance().deletePath (folder.getName(), target.parentPath, target.file, true );
		RequestLogger.getInstance().logRequest (request, 4, StringDecoder.decode("") + target.file.getName());
	    ActivityTracker.getInstance().track(null, target.file, TrackEvent.DELETE, dispatcher.getLoginPage(), RequestUtils.getRequestKey(request), "", null, target.parentPath, 0);
	        
	    // Show the parent directory 
	    PathTarget parentTarget = target.getParentTarget();
	    
	    if (parentTarget == null) listRemoteFiles (folder);
	    else processTarget(folder, parentTarget);
	}
	
	@Override
	public boolean process() {		

		CacheFolder folder = resolveSession();
	    
	   	String mode = request.getParameter(StringDecoder.decode(""));

	   	// Initialize
  		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
  		request.setAttribute(StringDecoder.decode(""), "");
  		
  		if (mode != null && mode.equals(StringDecoder.decode(""))) runListing (folder);
  		else if (mode != null && mode.equals(StringDecoder.decode("")))showFileDetails();
  		else if (mode != null && mode.equals(StringDecoder.decode("")))finishTempFile();
  		else if (mode != null && mode.equals(StringDecoder.decode("")))handleRename(folder);
  		else if (mode != null && mode.equals(StringDecoder.decode("")))handleUpload(folder);
  		else if (mode != null && mode.equals(StringDecoder.decode("")))handleArchive ();  		 
  		else if (mode != null && mode.equals(StringDecoder.decode("")))handleStatus ();  		 
  		else if (mode != null && mode.equals(StringDecoder.decode(""))) dispatchResult  (folder);
  		else if (mode != null && mode.equals(StringDecoder.decode("")))handleRefresh(folder); 		
  		else listRemoteFiles (folder);
  		
	    return true;
	}

	
	/**
	 * Finds the folder of the user for which the request is being processed.
	 * @return
	 */
	private CacheFolder resolveSession() {

		// Derive the user for which the request if being processed.
		String userName = dispatcher.getLoginPage();

		// Retrieve his appropriate folder
		return ItemRegistry.getInstance().findFolder (userName);
	  
	}

	/**
	 * Because the browser or ajax script has encoded a given input string in some manner, this 
	 * method converts the input to PLAIN string. 
	 * @param source
	 * @return
	 */
	private String decodeParam (String source){
		try {
			return new String (ByteCodec.decode(source.toCharArray()), "");
		} catch (UnsupportedEncodingException e1) {
			return source;
		}
	}
	
	/**
	 * Shows the current target.
	 */
	private void runListing (CacheFolder folder) {


	    PathTarget target = buildTarget();

	    processTarget (folder, target);
	}
		    
	/**
	 * Cuts the path at the first '$' found after its first character.
	 * 
	 * @param path	whose "$" part is needed
	 * @param include: 	Whether to include the token $ or not in the returned path 
	 * @return
	 */
	private String truncateAtDollar (String path, boolean include){
		if (path == null) return "";
		int index;
		if ( (index = path.indexOf ('$')) > 0){	    
			return path.substring (0, index + (include ? 1 : 0));
		}
		return path;
	}


	/**
	 * Builds a PathTarget object. This object contains the information extracted
	 * from the path.
	 * @return
	 */
	private PathTarget buildTarget() {
	    PathTarget target = new PathTarget ();

	    String folderName_Dec = this.decodeParam (request.getParameter(StringDecoder.decode("")));
	 
		// The path is split into the base path of the folder and the part inside that folder.
		ArchiveBuilder abb = new ArchiveBuilder();
		target.parentPath = truncateAtDollar(folderName_Dec, true);
		target.remainder = folderName_Dec.substring (target.parentPath.length());
		File baseDir = abb.resolveBaseDir(request, target.parentPath); 
		target.file = new File (baseDir, target.remainder.toString());
		if (!isWithinBase (baseDir, target.file)) {
			throw new IllegalArgumentException ("Path is outside of its base folder");
		}
		target.fullPath = folderName_Dec;
		return target;
	}

	/**
	 * Tells whether the given file lies inside the given base folder.
	 */
	private static boolean isWithinBase (File baseDir, File file) {
		Path base = (baseDir == null ? new File ("") : baseDir).toPath().toAbsolutePath().normalize();
		Path path = file.toPath().toAbsolutePath().normalize();
		return path.startsWith (base);
	}


	/**
	 * Handler for Upload button
	 */
	private void handleUpload(CacheFolder folder) {

	    PathTarget target = buildTarget();

		// Make sure the folder may be written
		if (!folder.hasPermission (target.parentPath, AccessMode.WRITE) ){
			showMessage (StringDecoder.decode(""));
			return;			
		}	    
	    
	    try {
		    ArchiveBuilder abb = new ArchiveBuilder();
			String st = abb.uploadItem (request, target.parentPath, target.getRemainderParentPath(), target.file.getName());						
			if (st.startsWith("")){
				showMessage (st);
				return;
			}
			PathTarget parentTarget = target.getParentTarget();
			
			if (parentTarget == null) listRemoteFiles (folder);
			else processTarget(folder, parentTarget);
			
			// Report worthwhile event
			RequestLogger.getInstance().logRequest (request, 10, StringDecoder.decode("") + target.file.getName());
		    ActivityTracker.getInstance().track(null, target.file, TrackEvent.UPLOAD, dispatcher.getLoginPage(), RequestUtils.getRequestKey(request), "", null, target.parentPath, 0);

	 	} catch (ServiceException e){
	 		PerfLog.log3 (PerfLog.ERROR, this, e.getMessage());
	 		showMessage (StringDecoder.decode("") + e.getMessage());
	 	}
 
	}

	/**
	 * Mails the target file, or a reference to its archived copy when it is too large to be attached.
	 */
	private void handleArchive() {

	    PathTarget target = buildTarget();

		String operationMode = request.getParameter (StringDecoder.decode(""));
		String reciptent = request.getParameter ("");
		String subject = request.getParameter ("");
		if (reciptent == null || reciptent.trim().length() == 0
				|| subject == null || subject.trim().length() == 0	
				){
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		    request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		    request.setAttribute(StringDecoder.decode(""), target.file.getName());
			forward(StringDecoder.decode(""));
			return;
		}
		
		// - Make sure that the folder is known
		CacheFolder folder = resolveSession();
		if (folder == null) {
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		    request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		    request.setAttribute(StringDecoder.decode(""), target.file.getName());
		    forward(StringDecoder.decode(""));
		    return;
		}
		
		String userName = RequestUtils.getRequestKey(request);
	    final int MAX_ATTACHMENTS = 5; 
		List <File> attachments = new ArrayList <File> (MAX_ATTACHMENTS);
	    attachments.add(target.file);

		// Handle attachment to be sent
	    boolean tempFileForSourceCreated = false;
	    File tempFileForAttach_WithPIN = null;
	    File tempFileForAttach_Copy = null;

    	String attachmentURL = "";
	    if (target.file.length() > AttachmentSaver.getInstance().getMaxAttachmentSize()){
			// If the file can not be included as an attachment, store it in Attachement Saver
			String archiveRef = AttachmentSaver.getInstance().archiveFileGroup (attachments, userName, target.parentPath, folder.getName());
			
			try {
				tempFileForAttach_WithPIN = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
			} catch (IOException e1) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage());
				showMessage (StringDecoder.decode(""));
				return;
			}
			// The message only refers to the archived file
			attachments.clear();
			attachmentURL = StringDecoder.decode("") + archiveRef;
	    } else {
	    	// Scan the file; the scanner may return a copy of it 
	    	File tmpFile = scanUploadedFile (target);
	    	
	    	// If the scanner copied the file, send the copy instead.
	    	if (!tmpFile.equals(target.file)) {
	    		tempFileForAttach_Copy = tmpFile;
	    		attachments.clear();
	    		attachments.add(tempFileForAttach_Copy);
		    	// A copy in the temp folder is deleted when done
		        if (tmpFile.getAbsolutePath().startsWith(AppContext.getInstance().getTempPath())) {
		        	tempFileForSourceCreated = true;
		        }
	    	}	    	
	    }
	    String errMsg = null;
	 	try {
	 		String finalBody = StringDecoder.decode("") + subject + attachmentURL + StringDecoder.decode("");

		    RequestLogger.getInstance().logRequest (request, 22, target.file.getAbsolutePath());
	 		MailSender ms = new MailSender();
	 		ms.deliverMail(folder.getAlias(), folder.getLabel(), reciptent, "", "", operationMode, finalBody, attachments, true, true, true);			
	 	} catch (CodedException e) {
	 		PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
	 		errMsg = e.getMessage();
	 	} finally {
	 		// Always delete the copy that was created to send this file
			if (tempFileForSourceCreated) tempFileForAttach_Copy.delete(); 
	 	}
	 	if (tempFileForAttach_WithPIN != null) tempFileForAttach_WithPIN.delete();
	 	
	 	// Notify the browser about the operation status
		if (errMsg == null)	{ 
			reportStatus (StringDecoder.decode(""));
		}
		else {
			reportStatus (StringDecoder.decode(""));
		}
	}
	
	private String decodeName(String path){
		try {
			return new String (ByteCodec.decode(path.getBytes("")));
		} catch (UnsupportedEncodingException e) {	
			return path;
		}
	}
	
    /**
     * Runs the upload handler for the target and shows the target again.
     * @param folder
     */
    private void handleRefresh (CacheFolder folder){    	
	    
	    PathTarget target = buildTarget();

		request.getSession().setAttribute("", target.file.getAbsolutePath());
		request.getSession().setAttribute("", target.parentPath); 

		// - Execute the base upload operation
		UploadHandler upTar = new UploadHandler();
		upTar.setRequest(request);
		upTar.setResponse(response);
		upTar.setMode(getMode());
		upTar.setDispatcher(dispatcher);
		upTar.process();
		
		// Log the worthwhile event
		RequestLogger.getInstance().logRequest (request, 12, target.file.getAbsolutePath());
		
		// - Set the remainder of attributes and forward back to the FM page. 
		runListing (folder);
    }

	private void addEntries(String prefix, File [] files, List <LinkEntry> pathElements, boolean isFiles){
	    for (int i=0; i< files.length; i++) {	  
	    	if (files[i].isFile() == isFiles){
		    	LinkEntry link = new LinkEntry();
		    	String label = this.decodeName(prefix + "" + files[i].getName()); 
		    	link.setEnabled(isFiles);
		    	link.setPath(files[i].getName());
		    	link.setLabel(label);
		    	pathElements.add (link);			    			    		
	    	}	
    	}		
	}
	
	private void setFileAttributes (File file, String target, String path){
		    request.setAttribute (StringDecoder.decode(""), path);
		    request.setAttribute(StringDecoder.decode(""), file);
		    request.setAttribute("", file.getName());
		    
		    // Set File Size attribute (In B, KB, or MB, GB)
		    String formattedSize = FileUtils2.formatSize(file.length());			// Formatted file size to one decimal spot
		    String sizeUnit = FileUtils2.sizeUnit (file.length());
		    request.setAttribute(StringDecoder.decode(""), formattedSize + StringDecoder.decode("") + sizeUnit + StringDecoder.decode(""));

		    request.setAttribute(StringDecoder.decode(""), FileUtils2.formatTimestamp(file.lastModified()));
		    String fileLowercase = file.getName().toLowerCase();
		    if (fileLowercase.endsWith(StringDecoder.decode("")))
		    	request.setAttribute(StringDecoder.decode(""), "");
		    else 
		    	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		    
		    // Check to see if we can write into this folder
		    ArchiveBuilder aBuilder = new ArchiveBuilder();
		    boolean enableFileOperations = aBuilder.isWritable (request, target, 2);
		    request.setAttribute(StringDecoder.decode(""), "" + enableFileOperations);

		    // Set other required attributes
		    PathTarget target1 = buildTarget();
		    setPathAttributes (target1);
		    		    
			forward (StringDecoder.decode(""));	
	}
	
	/**
	 * Sends the given status to the browser.
	 * @param status
	 */
	private void reportStatus (String status){
	    request.setAttribute(StringDecoder.decode(""), status);
	    forward(StringDecoder.decode(""));
	}
	
	/**
	 * Shows a directory listing or the details of a file for the given target.
	 * @param folder
	 * @param target
	 */
	private void processTarget(CacheFolder folder, PathTarget target){
	    
	    if (target.file.isDirectory()) {
	    	
	    	// Enable File operations if the folder is read write
	    	ArchiveBuilder aBuilder = new ArchiveBuilder();
		    boolean enableFileOperations = aBuilder.isWritable (request, target.parentPath, 2);

	    	if (enableFileOperations) {
			    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))); 
	    	}
		    listFiles (target.file, target.parentPath, target.fullPath);

		    // Log the action
		    RequestLogger.getInstance().logRequest(request, 3, target.file.getAbsolutePath());
	    } else if (target.file.isFile()) {		    	
	    	setFileAttributes (target.file, target.parentPath, request.getParameter (StringDecoder.decode("")));
	    } else {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + target.fullPath);
			listRemoteFiles(folder);
	    }
    	
	}
	
	/**
	 * Lists the readable entries returned by the file service.
	 * @param folder
	 */
	private void listRemoteFiles (CacheFolder folder){
		FileAttributes [] files = null;
		try {
			files = new FileManager().listEntries (request);
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + folder.getName());
		}

		List <LinkEntry> pathEntries = new ArrayList <LinkEntry> ();
		if (files != null) {
			for (int i=0; i< files.length; i++) {
				if (!files[i].isReadable()) continue;
				String name = decodeName (files[i].getPath());
				LinkEntry link = new LinkEntry();
				link.setEnabled(false);
				link.setPath(files[i].getName());
				link.setLabel(name);
				pathEntries.add (link);			    			    		
			}
		}
	    request.setAttribute (StringDecoder.decode(""), pathEntries);	    		    
		forward(StringDecoder.decode(""));
	}

	/**
	 * Puts a generated token on the request unless the setting is already present.
	 */
	private void handleStatus (){
		 if (!SettingsStore.getInstance().isSet ("")){
			 String token = generateToken (); 

			 request.setAttribute (StringDecoder.decode(""), token);			 		
		}
	    forward(StringDecoder.decode(""));
	}

	/**
	 * Handles the Rename button
	 */
	private void handleRename (CacheFolder folder){
		
	    PathTarget target = buildTarget();

	    // Make sure the folder may be written
		if (!folder.hasPermission (target.parentPath, AccessMode.WRITE) ){
			showMessage (StringDecoder.decode(""));
			return;			
		}	    
	    
	    ArchiveBuilder abb = new ArchiveBuilder();
	    
	    // - Pass the source files
	    String [] files = new String [1];
	 	files[0] = target.file.getName();
	 	
	 	try {
	 		
			// - Rename the destination file
		 	String newName = target.file.getName() + StringDecoder.decode("");
			String st = abb.moveItem (request, target.parentPath, target.getRemainderParentPath(), newName, files);
			if (st == null ){								
				PathTarget parentTarget = target.getParentTarget();
				
				if (parentTarget == null) listRemoteFiles (folder);
				else processTarget(folder, parentTarget);
		 		    		 	
				// Report worthwhile event
			    RequestLogger.getInstance().logRequest (request, 9, StringDecoder.decode("") + newName);
			    ActivityTracker.getInstance().track(null, target.file, TrackEvent.RENAME, dispatcher.getLoginPage(), RequestUtils.getRequestKey(request), "", null, target.parentPath, 0);
			} else {
				showMessage (StringDecoder.decode("") + st);				
			}
	 	} catch (ServiceException e){
	 		PerfLog.log3 (PerfLog.ERROR, this, e.getMessage());
	 		showMessage (StringDecoder.decode("") + e.getMessage());						
	 	}
		 
	}

	/**
	 * Scans a copy of the target file when scanning is enabled for its folder.
	 * @param target
	 * @return		the scanned copy if the scan succeeded, the target file otherwise.
	 */
	private File scanUploadedFile(PathTarget target) {
		// - Scan the file if requested
		PathTarget target1;
		if (ItemRegistry.getInstance().isScannable(target.parentPath, dispatcher.getLoginPage())){
			
			// We can only scan "files" but not folders
			if (target.file.isFile()){
				
				// Copy the file so that original is not destroyed when scanned
				File tempFile = AppContext.getInstance().getTempDirectory();
				File copy = new File (tempFile, target.file.getName());
				try {
					FileUtils2.copyFile(target.file, copy);
					int encryptionAlgorithmStatus;
					
					if ((encryptionAlgorithmStatus = new FileCipher().decryptFile(copy, LicenseStore.getInstance().getKey())) == 1){
						PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")); 					
						return copy;
					} else if (encryptionAlgorithmStatus == -4){
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
						target1 = target;
					} else {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + encryptionAlgorithmStatus +StringDecoder.decode("")+ target.file);
						target1 = target;					
					}
				} catch (IOException e){					
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("")); 					
					target1 = target;
				}	
			} else {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
				target1 = target;
			}
		} else {
			target1 = target;
		}
		return target1.file;
	}

	private void setPathAttributes (PathTarget target){
	    if (target.remainder.trim().length() == 0){
	    	request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
	    } else {
	    	request.setAttribute (StringDecoder.decode(""), StringDecoder.decode("") + getParentDirPath (target.fullPath, true));
	    }
	    request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));	
	}
	
	/**
	 * Returns the path of the parent folder.
	 * @param rPath
	 * @param isEncoded  whether the returned path is decoded first
	 * @return
	 * 		The parent folder's path
	 */
	private String getParentDirPath (String rPath, boolean isEncoded){
		if (rPath == null) return "";
		if (rPath.endsWith(StringDecoder.decode(""))) return rPath;
		
		File folder = new File (rPath);
		String prPath = folder.getParentFile().getPath();
		if (isEncoded) return decodeName (prPath);
		else return prPath;
	}

}
