package com.velronia.wefmanager.webdav;

import com.velronia.errors.CodedException;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.FlaggedBase;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.resource.AbstractFileResource;
import com.velronia.sradef.resource.AccessMode;
import com.velronia.sradef.resource.AccessType;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.StatusFlags;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.recyclebin.RecycleBin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * WebDAV resource bound to the user stored in the session.
 * 
 * At the root a temporary folder is shown that holds the user's home, the top level items
 * and the user's mapped items; deeper paths resolve to the real folders of these items.
 */
public class SessionWebResource extends AbstractFileResource {

	private static final String HOME_FOLDER_NAME = "Home";
	private static final String LOG_TAG = "SynaManWebResource";
	
	protected String userId;
	private boolean homeRequested;
	private TrackedItem share;
	private static final String TEMP_FOLDER_ATTRIBUTE = "TempFolderForWebdavRoot";

	private File createTempFolder(HttpServletRequest request_, CacheFolder currentUser_) {
		File tempDir = AppContext.getServerContext().getTempDir();
		tempDir = new File(tempDir, unnamed.A.F(""));
		if (!tempDir.exists()) tempDir.mkdirs();

		//-- Determine if root is readable, set booleean accordingly
		boolean rootReadable = true;
		SettingsStore settingsStore = SettingsStore.getInstance();
		boolean encryptionEnabled = settingsStore.isEnabled("atRestEncryption");
		if (encryptionEnabled) rootReadable = false;

		tempDir = new File(tempDir, "" + System.currentTimeMillis() + "" + FileUtils2.randomString(5));
		List<StatusFlags> items = currentUser_.getEntries();
		List<TrackedItem> topItems = ItemRegistry.getInstance().getTopLevelItems();

		boolean pinnedByPolicy = currentUser_.isPinned();

		if (rootReadable || !pinnedByPolicy) {
			//-- Place home first
			File home = new File(tempDir, HOME_FOLDER_NAME);
			home.mkdirs();
		}

		//-- Place normal drives next
		for (TrackedItem ti : topItems) {
			//-- with encryption on, watched items are left out
			boolean rootElementReadable = true;
			if (!rootReadable && ti.isWatched()) rootElementReadable = false;

			if (!rootElementReadable) continue;

			File child = new File(tempDir, ti.getName());
			child.mkdirs();
		}

		//-- Place mapped items next
		for (StatusFlags record : items) {
			TrackedItem mappedItem =  ItemRegistry.getInstance().findItemByKey(record.getKey());

			//-- with encryption on, only known items that are not watched are shown
			boolean rootElementReadable = true;
			if (!rootReadable && (mappedItem == null || mappedItem.isWatched())) rootElementReadable = false;

			if (!rootElementReadable) continue;

			File child = new File(tempDir, record.getItemName());
			child.mkdirs();
		}

		writeReadme(tempDir);
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + tempDir);
		return tempDir;
	}

	/**
	 * Resolves the requested path to the root folder it belongs to and to the file it names.
	 */
	@Override
	protected void initialize(HttpServletRequest request_, String path_)
			throws CodedException {
		
		boolean testMode = System.getProperty(unnamed.A.F(""), "false").equals(unnamed.A.F(""));
		if (testMode && path_.equals(unnamed.A.F(""))) {
			String ua = request_.getHeader(unnamed.A.F(""));
			if (ua != null) {
				if (ua.toLowerCase().indexOf(unnamed.A.F("")) >= 0) {
					codeBaseFile = getConfigFile();
					file = codeBaseFile;
					return;
				}
			}
		}
		
		
		userId = (String)request_.getSession().getAttribute("");

		CacheFolder currentUser = ItemRegistry.getInstance().findFolder(userId);
		//-- return the Temp File if at root 
		if (path_ == null || path_.equals("") || path_.trim().length() == 0) {
			File temp = (File)request_.getSession().getAttribute(TEMP_FOLDER_ATTRIBUTE);
			if (temp == null) {
				temp = createTempFolder(request_, currentUser);
				request_.getSession().setAttribute(TEMP_FOLDER_ATTRIBUTE, temp);
			}
			codeBaseFile = temp.getAbsoluteFile();
			file = codeBaseFile;
			return;
		}

		//-- If we're not at the root, we're either at home, or at one of the drives. 
		if (path_.startsWith("")) path_ = path_.substring(1);

		String[] elements = FileUtils2.splitPath(path_);
		if (elements[0].equals(HOME_FOLDER_NAME)) {
			codeBaseFile = currentUser.getDirFile();
			homeRequested = true;
		}
		//--  if this is a request for a README file, use it here. 
		else if (elements[0].equals(SessionWebResource.getReadmeFileName())) {
			File temp = (File)request_.getSession().getAttribute(TEMP_FOLDER_ATTRIBUTE);
			codeBaseFile = new File(temp, SessionWebResource.getReadmeFileName());
			file = codeBaseFile;
			return;
		}
		else {
			share = ItemRegistry.getInstance().findItem(elements[0], currentUser.getName());
			if (share == null) {
				throw new CodedException(unnamed.A.F("") + currentUser.getName() + unnamed.A.F("") + elements[0], 20001);
			}
			codeBaseFile = new File(share.getRootPath());
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 1, k = 0; i < elements.length; i++) {
			if (k++ > 0) sb.append("");
			sb.append(elements[i]);
		}

		file = new File(codeBaseFile, sb.toString());
		if (!isWithin(codeBaseFile, file)) {
			throw new CodedException("Path is outside of its root folder: " + path_, 20001);
		}
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + path_ + unnamed.A.F("") + codeBaseFile + unnamed.A.F("") + file);
	}

	private static boolean isWithin(File base_, File target_) {
		Path base = base_.toPath().toAbsolutePath().normalize();
		Path target = target_.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	
	public SessionWebResource(HttpServletRequest request_, WebResourceRoot webResRoot_, String path_) throws CodedException {
		super(request_, webResRoot_, path_);
	}
	
	public static String getReadmeFileName() {
		return System.getProperty("dummy.readme.filename.for.mapped.drives", unnamed.A.F(""));
	}
	
	/**
	 * Clean up the past temporary folders, older than the given threshold.
	 * @param daysToKeep_
	 */
	public static void cleanupOldFolders(int daysToKeep_) {
		try {
			File tempFolder = AppContext.getServerContext().getTempDir();
			tempFolder = new File(tempFolder, unnamed.A.F(""));
			if (!tempFolder.exists()) return;
			final long threshold = System.currentTimeMillis() - (daysToKeep_ * 24L * 60L * 60L * 1000L);
			
			//-- select directories older than days to keep
			File[] folders = tempFolder.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File arg0, String name_) {
					long ts = 0;
					try {
						ts = FileUtils2.timestampFromName(name_);
						if (ts >= threshold) return false;
					} catch (CodedException e_) {
						//-- this file does not have a timestamp. Leave it as is. 
						return false;
					}
					return true; 
				}});
			
			for (File file : folders) {
				if (file.isDirectory()) FileUtils.deleteDirectory(file);
			}
			
		} catch (Throwable th_) {
			PerfLog.log3(PerfLog.WARN, LOG_TAG, unnamed.A.F(""));
		}
		
		
	}
	
	@Override
	public boolean delete() {
		String recycleBinName = "";
		if (homeRequested) {
			recycleBinName = "SYNAMAN_USER_HOME";
		}
		else {
			if (share == null) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + file);
				return false;
			}
			recycleBinName = share.getEffectiveLabel();
		}
		
		FlaggedBase dm = null;
		if ((dm = RecycleBin.getInstance().deletePath(userId, recycleBinName, file, true)) != null) {
			if (dm.getCount() > 0) return true;
 		}
		return false;
	}
	
	private File getConfigFile() {
		File config = new File("config", unnamed.A.F(""));
		if (config.exists()) return config;
		
		FileUtils2.writeFile(config, 
				unnamed.A.F(""));
		
		return config;
	}

	/**
	 * Writes the readme file into the given folder, with the admin settings text when that file exists.
	 * @param tempStorage_
	 */
	protected void writeReadme(File tempStorage_) {
		File readme = new File(tempStorage_, getReadmeFileName());
		
		String msg = unnamed.A.F("");
		File adminFile = new File(AppConfig.getInstance().getDataDir(), unnamed.A.F(""));
		if (adminFile.exists()) {
			try {
				msg = FileUtils2.readFile(adminFile);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + adminFile + unnamed.A.F("") + e.getMessage());
			}
		}
		
		FileUtils2.writeFile(readme, msg);
		
	}
	
	/**
	 * Checks the user's permission for the given access type on the resolved item.
	 */
	public boolean hasAccess(HttpServletRequest request_, String path_, AccessType accessType_) {
		String[] elements = FileUtils2.splitPath(path_);
		int level = elements == null ? 0 : elements.length;
		
		boolean modifying = accessType_ == AccessType.ACCESS_B
				|| accessType_ == AccessType.ACCESS_C
				|| accessType_ == AccessType.ACCESS_I
				|| accessType_ == AccessType.ACCESS_F;
		if (modifying) {
			//-- these access types are not granted at the top level
			if (level <= 1) {
				PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + path_);
				return false;
			}
		}

		if (homeRequested) return true;

		String otherUser = (String)request_.getSession().getAttribute("");
		CacheFolder currentUser = ItemRegistry.getInstance().findFolder(otherUser);

		if (share == null) return false;
		if (share.isIncluded()) return true;

		boolean hasPermission = currentUser.hasPermission(share.getLabel(), modifying ? AccessMode.WRITE : AccessMode.READ);
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + hasPermission + unnamed.A.F("") + accessType_ + unnamed.A.F("") + path_);

		return hasPermission;
	}
}
