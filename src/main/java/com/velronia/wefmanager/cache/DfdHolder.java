package com.velronia.wefmanager.cache;

/**
 * One delegated-folder ("DFD") record kept by DfdHolderStore: a file in a folder, shared under
 * an alias by its owner, and found again by its identifier.
 */
public class DfdHolder {

	/**
	 * Package-private so that code in this package can fill the fields directly; identifier has no
	 * setter.
	 */
	String identifier;
	String userName;
	String fileName;
	String filePath;
	String sharedFolderName;

	public String getId() {
		return identifier;
	}

	public String getUserName() {
		return userName;
	}

	/** The folder the holder gives access to. */
	public String getRoot() {
		return filePath;
	}

	/** The name the folder is shared under. */
	public String getHolderName() {
		return sharedFolderName;
	}

	public void setAlias(String alias) {
		this.sharedFolderName = alias;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFolder(String folder) {
		this.filePath = folder;
	}

	public void setOwner(String owner) {
		this.userName = owner;
	}
}
