package com.velronia.wefmanager.gui;

/**
 * The rights and texts of the logged-in account, as the server sends them after the login ({@link ServerConfig#getAccount()}).
 */
public class Account
{
	/**
	 * notice, addDefaults and editDefaults have no setter, so their getters always return null.
	 */
	private String displayName, serverTag, remoteRoot, notice, addDefaults, editDefaults;
	/**
	 * Every right is false until its setter is called.
	 */
	private boolean allowUpload, allowDownload, allowDelete;

	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public void setServerTag(String serverTag) { this.serverTag = serverTag; }
	public void setRemoteRoot(String remoteRoot) { this.remoteRoot = remoteRoot; }
	public void setAllowUpload(boolean b) { this.allowUpload = b; }
	public void setAllowDownload(boolean b) { this.allowDownload = b; }
	public void setAllowDelete(boolean b) { this.allowDelete = b; }

	public String getDisplayName() { return displayName; }
	public String getNotice() { return notice; }
	public String getAddDefaults() { return addDefaults; }
	public String getEditDefaults() { return editDefaults; }
	public boolean canDownload() { return allowDownload; }
	/** Hiding a file changes it, so it takes the upload right. */
	public boolean canToggleHidden() { return allowUpload; }
	/** Flags are changed with the delete right. */
	public boolean canToggleFlags() { return allowDelete; }
}
