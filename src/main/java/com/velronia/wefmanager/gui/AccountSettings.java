/*
 * Holds one account's settings as plain fields with getters and setters: title, owner and contact
 * email strings, plus notify, locked, enabled and modified flags. No method checks or converts its
 * input.
 */
package com.velronia.wefmanager.gui;

public class AccountSettings {
	private String title;
	private String owner;
	/**
	 * Flags start false and strings start null until a setter runs, since the class declares no
	 * constructor.
	 */
	private boolean notify ; 
	private boolean locked; 
	private boolean enabled;
	private String contactEmail;
	private boolean modified;

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isNotify() {
		return notify;
	}
	
	public boolean isLocked() {
		return locked;
	}

	public void setNotify(boolean b) {
		this.notify = b ;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getContactEmail() {
		return contactEmail;
	}

	public String getOwner() {
		return owner;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
