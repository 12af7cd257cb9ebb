package com.velronia.cifs;

import java.io.File;

public class CifsHolder {
	
	private String actualCommand;
	private String fileSystemType;
	private String friendlyName;
	private String hostName;
	private String mountToPath;		// Path where the file system is mapped
	private String mountOptions;
	private String password;		
	private String userId;
	
	private int status;				// 1 when mounted or already populated, 2 when the mount command failed
	
	
	// Constants used for serialization of CifsHolders / XML output
	static final String HOST_NAME_KEY = "hostName";
	static final String FRIENDLY_NAME_KEY ="friendlyName";
	static final String USER_ID_KEY ="userID";
	static final String PASSWORD_KEY ="password";
	static final String FILE_SYSTEM_TYPE_KEY ="fileSystemType";
	static final String MOUNT_TO_PATH_KEY ="mountToPath";
	static final String ACTUAL_COMMAND_KEY ="actualCommand";
	static final String MOUNT_OPTIONS_KEY ="mountOptions";
	
	public CifsHolder() {
		
	}
	
	public int getStatus() {
		return status;
	}
		
	/**
	 * @param friendlyName
	 * @param hostName
	 * @param mountToPath
	 * @param userId
	 * @param password
	 */
		
	public CifsHolder(String friendlyName, String hostName, String mountToPath, String userId, String password) {
		
		this.friendlyName = friendlyName;
		this.hostName= hostName;
		this.mountToPath = mountToPath;
		this.userId = userId;
		this.password = password;
		
	}
	
	/**
	 * Needed when reading config from Xml
	 * @param fileSystemType
	 */
	public void setFileSystemType( String fileSystemType ) {
		this.fileSystemType = fileSystemType;
		
	}
	
	/**
	 * Needed when reading config from Xml
	 * @param mountOptions
	 */
	public void setMountOptions( String mountOptions ) {
		this.mountOptions = mountOptions;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getMountToPath() {
		return mountToPath;
	}

	/**
	 * @param other
	 */
	public CifsHolder(CifsHolder other) {
		
		this.actualCommand = other.actualCommand;
		this.fileSystemType = other.fileSystemType;
		this.friendlyName =other.friendlyName;
		this.hostName= other.hostName;
		this.mountOptions = other.mountOptions;
		this.mountToPath = other.mountToPath;
		this.password = other.password;
		this.userId = other.userId;
		this.status = other.status;
		
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setHostName(String hostName) {
	
		this.hostName= hostName;
	}

	public String getFileSystemType() {
	
		return fileSystemType;
	}

	public void setActualCommand(String actualCommand) {
		this.actualCommand = actualCommand;
	}

	public void setMountToPath(String mountToPath) {
		
		this.mountToPath = mountToPath;
	}

	public void setUserId(String userId) {
		
		this.userId = userId;
	}

	/**
	 * Returns true when the mount path exists and its contents can be listed,
	 * regardless of whether the folder is actually mounted or not.
	 */
	
	public boolean isMountPathPopulated() {
		
		File file = new File( getMountToPath() );
		
		if (file.exists() && file.listFiles() != null) {
			return true;
		}
		return false;

	}

	public String getUserId() {
		
		return userId;
	}

	public String getMountOptions() {
		return mountOptions;
	}

	public String getHostName() {
		
		return hostName;
	}

	public String getActualCommand() {
		
		return actualCommand;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
}
