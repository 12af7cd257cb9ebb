package com.velronia.wefmanager.web2;

import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.common.progress.UploadProgress;
import com.velronia.common.progress.UploadProgressRegistry;
import com.velronia.store.IndexCache;
import com.velronia.common.tracking.ActivityTracker;
import com.velronia.common.tracking.TrackEvent;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.FileUploadAction;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.model.MediaFileInfo;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.antivirus.AntiVirusManager;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.branding.DisplayOptions;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.PublicLinkObject;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.cache.ArchiveFileFilter;
import com.velronia.wefmanager.cache.DfdHolder;
import com.velronia.wefmanager.cache.DfdHolderStore;
import com.velronia.wefmanager.cache.LicenseStore;
import com.velronia.wefmanager.cache.LockedFileEntry;
import com.velronia.wefmanager.cache.LockedFileRegistry;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.wefmanager.cache.ReportMailer;
import com.velronia.wefmanager.cache.UploadCsrfManager;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.StatusFlags;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.dispatch.FileActionDispatcher;
import com.velronia.wefmanager.archive.ArchiveBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class UploadHandler extends FileUploadAction {

	public UploadHandler() {	
	}
	private String readCsrfFile () {
		File csrf_f = new File (AppConfig.getInstance().getDataDir() + unnamed.A.F("") );
		if (!csrf_f.exists()) {
			try {
				FileUtils2.copyFile(FileUtils2.resolveFile ( AppConfig.getInstance().getInstallDir() + unnamed.A.F("") ), csrf_f);
			} catch (IOException e1) {				
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") );
				return null;
			}
		}
		
		try {
			return FileUtils2.readFileAsString(csrf_f);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Sends a notification email about an upload to the appropriate recipients. 
	 * 
	 * @param mp Name of the mounting point the file was uploaded to
	 * @param objFile Can be null when other attributes are set in the request in ways recognized by this method 
	 * @param bSuccess true if the upload succeeded, otherwise false
	 * @param lengthClen Time the upload took in milliseconds
	 * @param additionalComment Comment given by the uploader, can be null
	 */
	public void sendPublicLinkEmail(String mp, File objFile, boolean bSuccess, long lengthClen, String additionalComment) {
		// Public links started in the quickshare panel
		PublicLinkObject qslink = (PublicLinkObject) request.getSession().getAttribute("QSFolderName4Upload");
		
		// If an in-house user is uploading into a quickshare folder then we are not supposed to send an email
		if (request.getSession().getAttribute("InhouseUserUploadingFileForQS")!=null) return;
		
		StringBuffer emailadd = new StringBuffer();
		// 3 for a quickshare link, 4 otherwise
		int linkType;
		String folderPath = "";
		String link_pass = "";

		String sUserName = null;

		if (qslink == null) {
			// Not a quickshare link
			linkType = 4;
	
			sUserName = dispatcher.getUserName();
			if (sUserName == null) {
				// Try to get it from a public link session
				sUserName = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
			}
	
			// Get additional user info
			CacheFolder userInfo = ItemRegistry.getInstance().getUser(sUserName);
			
			// Get information about the public link
			TrackedItem publicLinkInfo = ItemRegistry.getInstance().getPublicLink(mp, userInfo);
			if (publicLinkInfo == null) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				return;
			}
			
			// Where the folder (or parent folder) is located
			if (objFile != null) {
				folderPath = publicLinkInfo.getRelativePath(objFile);
			} else {
				folderPath = publicLinkInfo.getFolderPath();
			}
			sUserName = userInfo.getLoginName();
			link_pass = userInfo.getFullName();
			
			for (int i=0; i < publicLinkInfo.getChildren().size(); i++) {
				// Traverse all display options to see if the recipient is provided. More than one recipient may be provided.  
				if (publicLinkInfo.getChildren().get(i).isEnabled()) {
					// Display option has been found. Add it to the recipient address
					if (emailadd.length()==0) {
						// No previous recipients detected
						emailadd.append(publicLinkInfo.getChildren().get(i).getTitle());
					} else {
						emailadd.append(unnamed.A.F("")).append(publicLinkInfo.getChildren().get(i).getTitle());
					}
				}
			}
			
			// Recipient is the one who created the link 
			if (request.getAttribute("NotifyToPublicLinkCreator")!=null) {
				String tmp = (String) request.getAttribute("NotifyToPublicLinkCreator");
				CacheFolder tmp_f =ItemRegistry.getInstance().getUser(tmp); 
				if (tmp_f!=null) tmp=tmp_f.getEmail();
				
				// If already in the list, then don't add again 
				if (emailadd.toString().toLowerCase().indexOf(tmp.toLowerCase())==-1) {
					if (emailadd.length()==0) {
						emailadd.append(tmp);
					} else {
						emailadd.append(unnamed.A.F("")).append(tmp);
					}
				}
			}
			
			
		} else {
			// Quickshare link
			linkType = 3;
			
			sUserName = qslink.getOwner();

			folderPath = qslink.getFolderName() + "" + objFile.getName();
			CacheFolder qsFolderUser = ItemRegistry.getInstance().getUser(sUserName);
			if (qsFolderUser!=null) {
				link_pass = qsFolderUser.getFullName();
				emailadd.append(qsFolderUser.getEmail());
			} else {
				link_pass = "";
			}
		}
		
		
        if (emailadd.length()==0) {
        	// Missing email address 
			return;
        }

        boolean bKeepInside = true;
		String strLinkBrowseMode = readCsrfFile();
		if (strLinkBrowseMode == null || strLinkBrowseMode.isEmpty()) {
			// Fall back to the default template
			strLinkBrowseMode = readDefaultTemplate();
			bKeepInside = false;
		}

		String strResolvedEUName = request.getAttribute("PublicLinkEndUserName")==null ? unnamed.A.F("")
				: (String) request.getAttribute("PublicLinkEndUserName");
		String strResolvedEUEmail = request.getAttribute("PublicLinkEndUserEmail")==null ? unnamed.A.F("")
				: (String) request.getAttribute("PublicLinkEndUserEmail");
		String strResolvedEUCompany = "";

		// What did the user enter
		String emailFromSession = (String) request.getSession().getAttribute("");
		if (emailFromSession!=null && !emailFromSession.equalsIgnoreCase(strResolvedEUEmail)) {
			if (strResolvedEUEmail.isEmpty() || strResolvedEUEmail.equalsIgnoreCase(unnamed.A.F(""))) {
				strResolvedEUEmail = emailFromSession;
			} else if (bKeepInside) {
				strResolvedEUEmail = emailFromSession + unnamed.A.F("") + strResolvedEUEmail + unnamed.A.F("");
			} else {
				strResolvedEUEmail = emailFromSession + unnamed.A.F("") + strResolvedEUEmail;
			}
		}
		String nameFromSession = (String) request.getSession().getAttribute("eu4PL_FullName");
		if (nameFromSession!=null) strResolvedEUName = nameFromSession;
		String companyNameFromSession = (String) request.getSession().getAttribute("eu4PL_Company");
		if (companyNameFromSession!=null) strResolvedEUCompany = companyNameFromSession;

		String sender = SettingsStore.getInstance().getString(unnamed.A.F(""), unnamed.A.F(""));

		Hashtable<String, String> values = new Hashtable<String, String>();
		if (dispatcher.getUserState() == 2) {
			values.put("UserName", unnamed.A.F(""));
		} else {
			values.put("UserName", link_pass);
		}

		// Address of the uploader, optionally taken from a forwarding header
		String strIPAddress;
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(unnamed.A.F(""))) {
			String header = request.getHeader(unnamed.A.F(""));
			if (header != null && header.length() != 0) {
				strIPAddress = FileUtils2.parseForwardedAddress(header, true);
			} else {
				strIPAddress = RequestUtils.getClientAddress(request);
			}
		} else {
			strIPAddress = RequestUtils.getClientAddress(request);
		}

		String strMountingPoint;
		if (mp.equals("SYNAMAN_USER_HOME")) {
			strMountingPoint = unnamed.A.F("");
		} else {
			strMountingPoint = mp;
		}

		if (request.getAttribute(unnamed.A.F(""))!=null) {
			// Multi upload
			values.put("FileName", (String) request.getAttribute(unnamed.A.F("")));
			values.put(unnamed.A.F(""), (String) request.getAttribute(unnamed.A.F("")));
			values.put(unnamed.A.F(""), (String) request.getAttribute(unnamed.A.F("")));
		} else if (objFile!=null) {
			values.put("FileName", buildDownloadUrl(mp, folderPath, objFile.getName(), sUserName));
			values.put(unnamed.A.F(""), FileUtils2.formatSize(objFile.length()));
			if (linkType == 3) {
				values.put(unnamed.A.F(""), objFile.getName());
			} else {
				values.put(unnamed.A.F(""), folderPath);
			}
		}
		values.put(unnamed.A.F(""), strResolvedEUName);
		values.put(unnamed.A.F(""), strResolvedEUEmail);
		values.put(unnamed.A.F(""), strResolvedEUCompany);
		if (linkType == 3 && strMountingPoint.equals("QUICK_SHARE_MP")) {
			values.put(unnamed.A.F(""), unnamed.A.F(""));
		} else {
			values.put(unnamed.A.F(""), strMountingPoint);
		}
		values.put(unnamed.A.F(""), FileUtils2.formatDuration(lengthClen));
		values.put(unnamed.A.F(""), strIPAddress);
		values.put("Status", bSuccess ? unnamed.A.F("") : unnamed.A.F(""));
		values.put(unnamed.A.F(""), currentDateTime());

        String mymsg = FileUtils2.fillTemplate(strLinkBrowseMode, values, bKeepInside ? unnamed.A.F("") : unnamed.A.F(""));

           // Let's add comments if any
           if (additionalComment!=null && additionalComment.trim().length()>0) {
              mymsg += unnamed.A.F("") + additionalComment;
              if (!SettingsStore.getInstance().getBoolean("ignoreCommentsFromPublicLinkUpload")) {
                 // Only if global setting allows this activity we will record the comments
                 if (BaseServlet.isSafeInput(unnamed.A.F(""), additionalComment, false) && objFile!=null) {	            		 
                    // Record it within the comment list for search purposes
                    IndexCache.getInstance().store(ArchiveBuilder.getIndexName(), objFile, additionalComment, unnamed.A.F("") + strIPAddress);
                 } else {
                    PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + RequestUtils.getClientAddress(request) + unnamed.A.F("") + additionalComment);
                 }
              }
           }


        // Send the mail
        int i;
        if (bKeepInside) {
           i = (new MailSender()).sendMail(emailadd.toString(), sender, mymsg);
        } else {
           i = (new MailSender()).sendToAdmin(emailadd.toString(), sender, mymsg);
        }
        if (i==3) {
           PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
        }
    
	}
	
	private boolean checkQuota(StringBuffer mountPointOrQSName) {
		boolean bRet = true;
		// Perform quota check and mark it as false if quota has exceeded for any reason
		String mp = (String) request.getSession().getAttribute("CurrentMountingPoint");		
		if (mp.endsWith(unnamed.A.F(""))) {
			mp = mp.substring(0,mp.length()-1);
		}
		if (mp.equalsIgnoreCase("SYNAMAN_USER_HOME")) {
			// It is the user home directory
			String user = dispatcher.getUserName();
			if (user==null) {
				// This is public link scenario, but no one has logged in at this point yet - use the owner of the public link
		        PublicLinkObject plc = (PublicLinkObject) request.getAttribute("PublicLinkObjectInSession");
		        if (plc!=null) user = plc.getOwner();
			}
			CacheFolder userInfo = ItemRegistry.getInstance().getUser(user);
			if (userInfo!=null && userInfo.isOverQuota()) {
				mountPointOrQSName.append(user);
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + dispatcher.getUserName() + unnamed.A.F("") + userInfo.getQuota() + unnamed.A.F("") + userInfo.getUsedSpace(false));
				// Notify according to the configured quota action
	            int quotaAction = SettingsStore.getInstance().getInt("quotaAction", 1);
	            if (quotaAction==2) ReportMailer.getInstance().logEvent(request, 6, unnamed.A.F(""), user);
	            if (quotaAction==3) ReportMailer.getInstance().logEvent(request, 6, unnamed.A.F(""), user);
	            if (quotaAction==1 || quotaAction==2) return false;
			}
		} else {
			TrackedItem qs = ItemRegistry.getInstance().getPublicLinkForRequest(mp, request);
			if (qs!=null && qs.isOverQuota()) {
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + dispatcher.getUserName() + unnamed.A.F("") + qs.getName() );
				// Out of quota detected.
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * Did user select a public link earlier on?
	 * @return
	 */
	private boolean hasSelectedPublicLink() {
		if (request.getSession().getAttribute("SelectedPublicLinkId") != null) return true;
		return false;
	}
	
	@Override
    protected File resolveTargetFile(String dir, String name, String mime, StringBuffer errorFiles) {    	         	
		PerfLog.log3(PerfLog.DEBUG, "FileUpload", dumpParameters());

		// Overwrite "name" when preventing harmful extensions from being uploaded 
		if (SettingsStore.getInstance().getLong("harmfulExtAction", 0L)==1L) {
			ArchiveFileFilter ordf = ArchiveFileFilter.getInstance();
			if (ordf.accepts(new File(name))) {
				ReportMailer.getInstance().logEvent(request, 7, unnamed.A.F("") + name + unnamed.A.F(""), 
						getPublicLinkOwner());

				// Change name
				name = name + unnamed.A.F("");
				return new File (dir,name);
			}
		} else if (SettingsStore.getInstance().getLong("harmfulExtAction", 0L)==2L) {
			ArchiveFileFilter ordf = ArchiveFileFilter.getInstance();
			if (ordf.accepts(new File(name))) {
				ReportMailer.getInstance().logEvent(request, 7, unnamed.A.F("") + name + unnamed.A.F(""), 
						getPublicLinkOwner());

				// Tell that a file did not get uploaded
				errorFiles.append(name).append(unnamed.A.F(""));
				return new File ("__FILENAME_DENIED_BY_RULES");
			}
		}
				
		// Checking if there is a locking target
		if (SettingsStore.getInstance().getBoolean("overwriteExistingFileWhenUploading") && SettingsStore.getInstance().getBoolean("fileLockingEnabled")) {
			LockedFileEntry lfe = LockedFileRegistry.getInstance().getEntry(new File (dir, name)); 
			if (lfe != null) {
				// There is a lock on the target - see if the lock owner is same user
				String cUsr = dispatcher.getUserName();
				if (cUsr != null && !lfe.getOwner().equalsIgnoreCase(cUsr)) {
					// We have a locking target
					CacheFolder lockerOwner = ItemRegistry.getInstance().getUser(lfe.getOwner());
					if (lockerOwner!=null) {
						errorFiles.append(name).append(unnamed.A.F("") + lockerOwner.getFullName() + unnamed.A.F(""));
						return new File ("__ALREADY_CHECKED_OUT");
					}
				}
			}
		}

		String strVia =(hasSelectedPublicLink() ? "" : "")  + request.getHeader(unnamed.A.F("")); 
		ActivityTracker.getInstance().track(null, new File(dir,name), TrackEvent.UPLOAD,
		  dispatcher.getUserName() == null ? readUploadOwner() : dispatcher.getUserName(), RequestUtils.getClientAddress(request), 
		  strVia, getPublicLinkEndUserEmail(), getCurrentMountingPoint(), 0);
		if ("image".equals(mime) ) {
			return super.resolveTargetFile(dir,name, mime, errorFiles);
		} else {			
			// Check if over write flag has been overridden
			File newF = null;
			if (SettingsStore.getInstance().getBoolean("overwriteExistingFileWhenUploading")) {
				return super.resolveTargetFile(dir,name, mime, errorFiles);			
			} else {
				File testF = new File (dir, name);
				if (testF.exists()) {
					newF = new File (withUniqueSuffix(name));
				} else {
					return super.resolveTargetFile(dir,name,mime,errorFiles);
				}
				return newF;
		        
			}
		}
    }	

	private String getUploadUserName ()
	{
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE")!=null &&
				request.getAttribute("originalOperator")!=null &&
				request.getAttribute("originalOperator").toString().equalsIgnoreCase(unnamed.A.F(""))) 
		{
			return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
		}
		else
		{
			return dispatcher.getUserName();
		}
	}
	
	/**
	 * Returns the current mounting point if one has been set. 
	 * @return
	 */
	private String getCurrentMountingPoint () {
	       String mp = (String) request.getSession().getAttribute("CurrentMountingPoint");
	       if (mp!=null && mp.endsWith(unnamed.A.F(""))) mp = mp.substring(0,mp.length()-1);
	       return mp;
		
	}

	private static final String csrfLogTag = "UploadCsrf";
	private static final String LAST_UPLOAD_TIME_ATTR = "LastUploadRequestTime";
	
	@Override
	public boolean process() {
       // Do CSRF check if necessary
       String mp = (String) request.getSession().getAttribute("CurrentPathValue");

       // Intercept parameters and prevent CSRF attacks
       String qstring = request.getQueryString();

       // Log it
       PerfLog.log3(PerfLog.DEBUG, "FileUpload", unnamed.A.F("") + qstring + "\r\n" + dumpHeaders());
       
       if (mp==null || mp.trim().length()==0) {
    	   PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
    	   return true;
       }
       
       if (!SettingsStore.getInstance().getBoolean("disableCsrfPrevention") && System.getProperty("enable.csrf.for.uploads",unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""))) {
	       String token = request.getParameter(unnamed.A.F(""));
	       if (token==null) {
	          // Look for the token in the query string
	          String lookfor = unnamed.A.F("");
	          int l;
	          if((l= qstring.indexOf(lookfor) )>0) {
	        	 try {
		  	        token = qstring.substring(l+lookfor.length());
		          } catch (Throwable th) {
		        	  PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + qstring);
		          }
	          }
	       }
	
	       // Examine the token
	       if (!isValidCsrfToken(token)) {	      
	    	  PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + RequestUtils.getClientAddress(request));
	          return true;
	       }
        }
       
       // Make sure there is no conflicting link pointing at the same mounting point
       if (!hasNoConflictingLinks()) {
			ReportMailer.getInstance().logEvent(request, 3
					, unnamed.A.F("") + mp
					, dispatcher.getUserName());
    	   return true;
       }
       
       StringBuffer whichFolder = new StringBuffer();
       if (!checkQuota(whichFolder)) {
    	   // No free space available. Block!
           UploadProgressRegistry.getInstance().clear(request.getSession().getId());
    	   // Make up a fake instance
    	   UploadProgress ui = new UploadProgress(false);
    	   ui.setFileName(unnamed.A.F(""));
    	   ui.setSessionId(request.getSession().getId());
    	   ui.setTotalBytes(100L);
    	   ui.setMessage(unnamed.A.F(""));
           UploadProgressRegistry.getInstance().register(ui);
           
           // Sleep for some time and report the fake upload as finished
           FileUtils2.sleep(4000);
           ui.setBytesRead(100L);
           UploadProgressRegistry.getInstance().complete(request.getSession().getId());

    	   return true;    	   
       }
       
       // Optional throttling of the upload
       String f = request.getParameter(unnamed.A.F(""));
       if ( (f!=null && f.equals("")) ) {
    	   FileUtils2.sleep(Integer.parseInt(System.getProperty(unnamed.A.F(""),unnamed.A.F(""))));
       }
       
       // Let's measure this
       long tm = System.currentTimeMillis();

       PerfLog.log3(PerfLog.DEBUG, "FileUpload", unnamed.A.F("") + mp);
       RequestLogger.getInstance().logRequest(request, 20, unnamed.A.F("") + mp);
       
       // Uploads into a quickshare folder have their own size limit
       if (request.getSession().getAttribute("QSFolderName4Upload")!=null) {
    	   long qsSize = FileUtils2.parseSize(SettingsStore.getInstance().getString("maxSizeForQSReceiving", unnamed.A.F("")));
    	   request.setAttribute("max.upload.size.in.bytes", new Long(qsSize));    	   
       }
       
       List<MediaFileInfo> bici=null;
		try {
			bici = this.uploadToFolder(request, "dnload", "", mp);
		} catch (CodedException e1) {
			if (e1.getErrorCode()==1000005) {
				// Disk quota reached
	            try {
	            	response.sendError(507, unnamed.A.F(""));
				} catch (IOException ex) {
					// Mute. Can fail if the response has already been committed
				}
			}
			return false;
		}
		
		long tme = System.currentTimeMillis() - tm;	
		
        if (bici!=null && bici.size()>0) {
        	
           PerfLog.log3(PerfLog.DEBUG, "FileUpload", bici.size() + unnamed.A.F(""));
        	
           String mountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
           if (mountingPoint.endsWith(unnamed.A.F(""))) mountingPoint = mountingPoint.substring(0,mountingPoint.length()-1);
                          
           long sizeAdded = 0l;
           for (int i=0; i<bici.size(); i++) {
        	   // Files locked by another user were not uploaded
        	   if (!bici.get(i).getFileName().equals("__ALREADY_CHECKED_OUT")) {
	               RequestLogger.getInstance().logRequest(request, 12, unnamed.A.F("") + bici.get(i).getFileName());
	               PerfLog.log3(PerfLog.DEBUG, "FileUpload", unnamed.A.F("") + bici.get(i).getNote());
	               
	               sendPublicLinkEmail (mountingPoint, new File(bici.get(i).getPath()), true, tme, bici.get(i).getNote());
	
				   String whoDid = dispatcher.getUserName()==null?unnamed.A.F(""):dispatcher.getUserName();
				   FileActionDispatcher.getInstance().dispatchFile(request, new File(bici.get(i).getPath()), 
						2, whoDid, 1, this,
						bici.get(i).getNote());
			
				   sizeAdded += bici.get(i).getSizeBytes();   
        	   }
           }
           
           // If it is Quick Share, remove the session value
           request.getSession().removeAttribute("InhouseUserUploadingFileForQS");
           
           CacheFolder info = ItemRegistry.getInstance().getUser(dispatcher.getUserName());
           if (info!=null && mountingPoint.equals("SYNAMAN_USER_HOME")) {
        	   // re-enforce stats
        	   info.refreshStatistics();
           }
           TrackedItem item = ItemRegistry.getInstance().getLinkByMountingPoint(mountingPoint);
           if (item!=null) {
        	   // re-enforce stats
        	   item.setRefreshNeeded(true);
           }

           PerfLog.log3(PerfLog.DEBUG, "FileUpload", unnamed.A.F("") + sizeAdded);
           
           request.getSession().setAttribute( LAST_UPLOAD_TIME_ATTR, System.currentTimeMillis() + "" );
           
       } else {
    	   PerfLog.log3(PerfLog.DEBUG, "FileUpload", unnamed.A.F(""));
       }
		
       return true;
	}
	
	private String getPublicLinkEndUserEmail () {
		String email = (String) request.getAttribute("PublicLinkEndUserEmail");
		if (email==null || email.isEmpty()) email = unnamed.A.F("");
		return email;
	}
	
	private boolean isValidCsrfToken (String token) {
		if (token==null || token.isEmpty()) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
			return false;
		}
		
		// Let's start examining the token
		ArgumentTokenizer at = new ArgumentTokenizer (token, "");
		if (at.countTokens()!=4) {
			PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F("") + token);
			return false;
		}
		
		long time1 = Long.parseLong(at.getToken(0));
		if ( time1%4931 !=0 ) {
			PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F("") + token);
			return false;
		}
		
		if (at.getToken(1).hashCode() != Long.parseLong(at.getToken(2))/4999){
			PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F("") + token);
			return false;
		}
		
		// Final test
		String verId = System.getProperty(unnamed.A.F(""));
		if (!at.getToken(3).equals(verId)) {
			PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F("") + token);
			return false;
		}

	    boolean bRet = !UploadCsrfManager.getInstance().checkAndStore(token);
		
		// Handle situation where the user wants to upload more than one file
		if (request.getSession().getAttribute(LAST_UPLOAD_TIME_ATTR)!=null) {
			// Consider it a pass only if not passed earlier
			if (bRet==false) {
				if (System.getProperty("allow.multiple.uploads.for.csrf",unnamed.A.F("")).equals(unnamed.A.F("")) ) {
					try {
						long tm = Long.parseLong ((String) request.getSession().getAttribute( LAST_UPLOAD_TIME_ATTR));
						if (tm > System.currentTimeMillis() - (1000 * 10)){
							// Granted for back-to-back request
							PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F(""));
							return true;
						}
					} catch (Throwable th) { 
						// Mute. An unreadable time stamp is not granted
					}
				}
			}
		}

		return bRet;
	}
	
	@Override
	protected void afterSave(File objF) {
		
		String mp = getCurrentMountingPoint();
		String sUserName = getUploadUserName();  
        
        // If you are not logged in and trying to upload files to the user home, then request can be ignored
        if (sUserName ==null && mp.equals("SYNAMAN_USER_HOME")) {
        	PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
        	return;
        }
		
		// Virus scan, only available with a sufficient license level
		if (LicenseLimits.getInstance().getLicenseLevel() >= 3) {
			ScanResult scanResult = AntiVirusManager.getInstance().scan(objF);
			if (scanResult != null){
				String log_data = unnamed.A.F("") + RequestUtils.getClientAddress(request) + unnamed.A.F("") + sUserName;
				// Infected
				AntiVirusManager.getInstance().reportInfected(objF, request, scanResult, sUserName);
				if (AntiVirusManager.getInstance().isDeleteInfected()) {
					// Do not hold dangerous virus for safety reasons
					PerfLog.log3(PerfLog.DEBUG, "ANTI_VIRUS_LOG", unnamed.A.F("") + objF + log_data);
					objF.delete();
				} else {
					// Hold the file in a quarantine
					File qFile = new File (objF.getAbsolutePath() + unnamed.A.F(""));
					PerfLog.log3(PerfLog.DEBUG, "ANTI_VIRUS_LOG", unnamed.A.F("") + objF + unnamed.A.F("") + qFile + log_data);
					boolean bRet = FileOpsTool.createFileOps().moveFile(objF, qFile);
					if (!bRet) {
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
					}
				}
				return;
			}
		}

		boolean encryptionEnabled = SettingsStore.getInstance().isEnabled("atRestEncryption");
		if (encryptionEnabled) {
			
			String key = LicenseStore.getInstance().getKey(); 				
			FileCipher fc;	            
			int rc = 0;

			fc = new FileCipher();
			rc = fc.encryptFile(objF, key);
			if (rc!=1) {
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + rc);
			} else if (rc==1) {
				PerfLog.log3(PerfLog.DEBUG, csrfLogTag, unnamed.A.F("") + objF);
			} 	            
		}
	}
	
	/**
	 * Checks that no quick share link or public link on the current mounting point
	 * forbids the upload.
	 * @return false if a conflicting link was found
	 */
	private boolean hasNoConflictingLinks () {
		boolean foundConflicts = false;
		if (request.getAttribute(unnamed.A.F("")) != null) return true;
 		String mp = (String) request.getSession().getAttribute("CurrentMountingPoint");
		String usernaem = dispatcher.getUserName();

		if (mp.endsWith(unnamed.A.F(""))) {
		   mp = mp.substring(0,mp.length()-1);
		}

		// Check the quick share links of the user
		CacheFolder usernameInfo = ItemRegistry.getInstance().getUser(usernaem);
		List publinks = usernameInfo.getQuickShareLinks(); 
		for (int i=0; i<publinks.size(); i++) {
			if (mp.equals(((StatusFlags)publinks.get(i)).getMountingPoint())) {
				if (!((StatusFlags)publinks.get(i)).isShareable()) {
					// Reject the conflicting quick share link
					foundConflicts = true;
					break;
				}
			}
		}

		// Check the public links
		List<TrackedItem> plist = ItemRegistry.getInstance().getAllLinks();
		for (TrackedItem objItem: plist) {
			if (mp.equals(objItem.getMountingPoint())) {
				if (!objItem.isShareable()) {
					// Reject the conflicting link
					foundConflicts = true;
					break;
				}
			}
		}			
		return !foundConflicts;
	}
	
	/**
	 * Returns the email of the public link creator to notify when one is set in the request.
	 */
	private String readUploadOwner () {
		String strOwner;
        strOwner = (String) request.getAttribute("NotifyToPublicLinkCreator");
 	  	if (strOwner != null) {
 	  		CacheFolder userInfo = ItemRegistry.getInstance().getUser(strOwner);
 	  		if (userInfo != null) {
 	  			strOwner = userInfo.getEmail();
 	  		}
 	  	}

        if (strOwner==null) strOwner = unnamed.A.F("");
        
		return strOwner;
	}
	
	/**
	 * Returns the logged in user, or else the owner of the public link in the request.
	 * 
	 * @return
	 */
	private String getPublicLinkOwner () {
		String strOwner;
		strOwner = dispatcher.getUserName();
		if (strOwner==null) {
			PublicLinkObject plc = (PublicLinkObject) request.getAttribute("PublicLinkObjectInSession");
			if (plc!=null) {
				String plcName = (String) request.getSession().getAttribute ("");
				if (plcName != null) {
					strOwner = plc.getOwner() + unnamed.A.F("") + plcName + unnamed.A.F("");
				} else {
					strOwner = plc.getOwner();
				}
			} else {
				strOwner = unnamed.A.F("");
			}				
		}
		return strOwner;
	}
	
	/**
	 * Falls back to the default template, restoring it from a backup when it cannot be copied.
	 */
	private String readDefaultTemplate () {
		File template_f = new File (AppConfig.getInstance().getDataDir() + unnamed.A.F(""));
		File backup_f = AccessGate.getInstance().findBackup(template_f, unnamed.A.F(""));
		if (!template_f.exists()) {
			try {
				FileUtils2.copyFile(FileUtils2.resolveFile ( AppConfig.getInstance().getInstallDir() + unnamed.A.F("") ), template_f);
			} catch (IOException e1) {
				boolean failed = true;
				if (backup_f != null && backup_f.renameTo(template_f)) {
					PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
					failed = false;
				}
				if (failed) {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
					return unnamed.A.F("");
				}
			}
		}

		try {
			return FileUtils2.readFileAsString(template_f);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return unnamed.A.F("");
		}
	}
	
	private String buildDownloadUrl (String alias, String folder, String file, String owner) {
		
		try {
			// Create a file record and generate a key
			DfdHolder dfzh = new DfdHolder ();
			dfzh.setFileName(file);
			dfzh.setFolder(folder);
			dfzh.setAlias(alias);
			dfzh.setOwner(owner);
			DfdHolderStore as = new DfdHolderStore();
			as.addHolder(dfzh);
			as.saveHolders();
			
			String url = AccessGate.check(true);
			url = url + unnamed.A.F("") + dfzh.getId();
			return unnamed.A.F("") + url + unnamed.A.F("") + file + unnamed.A.F("");
			
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
			return file;
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
			return file;
		}
	}
	
    
	/**
	 * @return the date and time now, for the notification mail
	 */
	private String currentDateTime() {
		return java.text.DateFormat.getDateTimeInstance().format(new java.util.Date());
	}
}
