package com.velronia.wefmanager.branding;


import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One public link: files of a folder shared by their owner, or a quick-share folder that
 * outside users upload into. AccessGate creates, stores and finds them; the public-link pages
 * keep the one in use in the session.
 */
public class PublicLinkObject implements Serializable {

	/**
	 * Kept fixed so that serialized copies, such as session state, still read after compatible
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String owner;
	private String mountingPoint;
	private String currentPath;
	private final List<String> selectedFileNames = new ArrayList<String>();
	private String zipFile;
	private String uploadFolder;
	/**
	 * In milliseconds since the epoch; 0 or less never expires.
	 */
	private long expiration;
	/**
	 * 0 means no password; otherwise the String hashCode of it, as AccessGate sets it.
	 */
	private int passwordHash;
	private String notificationAddress = "";
	private String endUserEmail = "";
	private String endUserName = "";
	private boolean disabled;
	private boolean openAccess;
	private boolean desktopClient;
	private boolean notificationEnabled;

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	/** The shared folder's name as the owner sees it. */
	public String getMountingPoint() {
		return mountingPoint;
	}

	/** The folder on disk that the selected files are in. */
	public String getCurrentPath() {
		return currentPath;
	}

	public List<String> getSelectedFileNames() {
		return selectedFileNames;
	}

	/** The selected files on disk, in the order of their names. */
	public List<File> getFiles() {
		List<File> files = new ArrayList<File>(selectedFileNames.size());
		for (String name : selectedFileNames) {
			// Names are trimmed, so surrounding spaces in a stored name still match the file on
			// disk.
			files.add(new File(currentPath, name.trim()));
		}
		return files;
	}

	/** @return the archive of all selected files, or null when there is none */
	public File getZipFile() {
		return zipFile == null ? null : new File(zipFile);
	}

	public File getUploadFolder() {
		// Needs an upload folder to be set; new File(null) throws NullPointerException.
		return new File(uploadFolder);
	}

	public String getFolderName() {
		return getUploadFolder().getAbsolutePath() + File.separator;
	}

	public long getExpiration() {
		return expiration;
	}

	public int getPasswordHash() {
		return passwordHash;
	}

	public String getNotificationAddress() {
		return notificationAddress;
	}

	public String getEndUserEmail() {
		return endUserEmail;
	}

	public String getEndUserName() {
		return endUserName;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/** Open links ask for neither password nor the visitor's name. */
	public boolean isOpenAccess() {
		return openAccess;
	}

	public boolean isDesktopClient() {
		return desktopClient;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}

	public boolean isExpired() {
		// For example, an expiration of 0 stays active however late it is.
		return expiration > 0 && expiration < System.currentTimeMillis();
	}

	/**
	 * @return true when the folder is one of the selected entries, or lies below one of them
	 */
	public boolean containsFolder(String folder) {
		if (folder == null) {
			return false;
		}
		// Normalized so that "a/../b" compares equal to "b"; the name is trimmed as in getFiles.
		File wanted = new File(currentPath, folder.trim()).getAbsoluteFile().toPath().normalize().toFile();
		for (File f : getFiles()) {
			File root = f.getAbsoluteFile().toPath().normalize().toFile();
			// Walks up from the wanted folder, so any depth below a selected entry matches.
			for (File p = wanted; p != null; p = p.getParentFile()) {
				if (p.equals(root)) {
					// Lying below a selected entry counts only when that entry is a directory, but
					// an exact match counts for files too. With "docs" a folder, "docs/a" is
					// found; with "x.txt" a file, "x.txt/y" is not.
					return f.isDirectory() || p == wanted;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the upload folder, creating it when asked.
	 */
	public void prepareFolder(boolean create) {
		File dir = getUploadFolder();
		// A failure is only logged; callers see it only by the folder being absent.
		if (create && !dir.isDirectory() && !dir.mkdirs()) {
			PerfLog.log3(PerfLog.ERROR, this, "Cannot create " + dir.getAbsolutePath());
		}
	}

	// setters, used by AccessGate when it creates or loads a link

	public void setId(String id) {
		this.id = id;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setMountingPoint(String mountingPoint) {
		this.mountingPoint = mountingPoint;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}

	public void setUploadFolder(String uploadFolder) {
		this.uploadFolder = uploadFolder;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public void setPasswordHash(int passwordHash) {
		this.passwordHash = passwordHash;
	}

	public void setNotificationAddress(String notificationAddress) {
		this.notificationAddress = notificationAddress;
	}

	public void setEndUserEmail(String endUserEmail) {
		this.endUserEmail = endUserEmail;
	}

	public void setEndUserName(String endUserName) {
		this.endUserName = endUserName;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setOpenAccess(boolean openAccess) {
		this.openAccess = openAccess;
	}

	public void setDesktopClient(boolean desktopClient) {
		this.desktopClient = desktopClient;
	}

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}
}
