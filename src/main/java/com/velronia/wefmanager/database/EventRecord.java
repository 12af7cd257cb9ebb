/*
 * Holds one logged event as a serializable bean with a getter and setter per field, and tracks
 * unsaved changes in a modified flag. Every setter stores its value and raises the flag, and
 * clearModified lowers it. A caller can write the record, clear the flag, and later check
 * isModified to see whether anything changed since then. clone returns a field-by-field copy.
 */
package com.velronia.wefmanager.database;

import java.io.Serializable;
import java.sql.Timestamp;

public class EventRecord implements Serializable, Cloneable {

	/**
	 * Integer fields here are boxed, so each one may be null when its value was never set.
	 */
	protected Integer		recordId;
	
	/**
	 * Time that the event was logged
	 */
	protected Timestamp		eventTime;

	protected Integer		category;
	
	protected String 		source;
	
	protected String 		tag;
	
	protected String		eventId;
	protected String 		level;
	protected String 		sourceHost;
	
	protected String		user;
	
	protected String		domain;
	
	protected String		account;
	
	protected String		workstation;
	
	/**
	 * Type of logon
	 */
	protected String		logonType;
	
	protected String		processName;
	
	protected String 		message;
	
	protected String 		details;
	
	protected String		checksum;
	
	protected String		description;
	protected Integer 		severity;
	protected Integer		priority;
	/**
	 * Set by every setter and cleared by clearModified().
	 */
	protected boolean		modified		= false;
	/**
	 * Has no getter or setter here; because it is protected, it can be reached from subclasses and
	 * from this package.
	 */
	protected Integer		rowCount;
	
	public void setDescription (String description) {
		this.description	= description;
		this.modified		= true;
	}
	public String getDescription () {
		return this.description;
	}
	
	public void setMessage (String message) {
		this.message	= message;
		this.modified 	= true;
	}
	public void setSourceHost (String sourceHost) {
		this.sourceHost	= sourceHost;
		this.modified	= true;
	}
	
	public String getLogonType () {
		return logonType;
	}
	public void setDetails (String details) {
		this.details	= details;
		this.modified	= true;
	}
	
	public String getAccount()
	{
		return account;
	}
	/**
	 * Leaves every field value as it is and resets only the change flag.
	 */
	public void clearModified () {
		this.modified	= false;
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}
	
	public String getUser() {
		return user;
	}
	public void setWorkstation (String workstation) {
		this.workstation	= workstation;
		this.modified 		= true;
	}
	public Integer getSeverity () {
		return severity;
	}
	
	public void setRecordId (Integer recordId) {
		this.recordId	= recordId ;
		this.modified	= true;
	}
	/**
	 * Object.clone copies each field, including modified, but shares the objects they refer to.
	 * The Timestamp is mutable, so changing it in place through the copy also changes the
	 * original. Implementing Cloneable is what keeps super.clone from throwing.
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String getProcessName () {
		return processName;
	}
	public void setPriority (Integer priority) {
		this.priority	= priority;
		this.modified 	= true;
	}
	public String getSourceHost() {
		return sourceHost;
	}

	public String getDomain() {
		return domain;
	}
	public Integer getRecordId () {
		return this.recordId;
	}
	public String getTag () {
		return tag;
	}
	public void setTag (String tag) {
		this.tag	= tag;
		this.modified	= true;
	}
	public void setEventId (String eventId) {
		this.eventId	= eventId;
		this.modified	= true;
	}
	public Integer getPriority () {
		return priority;
	}
	public void setSeverity (Integer severity) {
		this.severity	= severity;
		this.modified	= true;
	}
	public String getWorkstation() {
		return workstation;
	}
	
	public void setLogonType (String logonType) {
		this.logonType	= logonType;
		this.modified 	= true;
	}
	/**
	 * Stores the given Timestamp object itself, so later in-place changes by the caller show up
	 * here without raising modified.
	 */
	public void setEventTime (Timestamp eventTime) {
		this.eventTime	= eventTime;
		this.modified 	= true;
	}

	public void setProcessName (String processName) {
		this.processName	= processName;
		this.modified 		= true;
	}

	public String getSource () {
		return source;
	}

	public String getEventId () {
		return eventId;
	}

	public Timestamp getEventTime () {
		return eventTime;
	}

	public String getLevel () {
		return this.level;
	}

	public void setCategory (Integer category) {
		this.category	= category;
		this.modified	= true;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
		this.modified = true;
	}

	/**
	 * Reports true after any setter call since the last clearModified, even if the new value
	 * equals the old one.
	 */
	public boolean isModified () {
		return this.modified;
	}
	
	public String getChecksum () {
		return this.checksum;
	}
	public String getDetails () {
		return this.details;
	}
	public void setUser (String user) {
		this.user	= user;
		this.modified = true;
	}
	
	/**
	 * @param checksum The checksum to set.
	 */
	public void setChecksum (String checksum) {
		this.checksum = checksum;
		this.modified = true;
	}
	public void setLevel (String level) {
		this.level	= level;
		this.modified	= true;
	}
	public void setSource (String source) {
		this.source	= source;
		this.modified 	= true;
	}
	/**
	 * Like every setter here, a null argument is stored as is and still raises modified.
	 */
	public void setAccount(String strAccount) {
		this.account = strAccount;
		this.modified = true;
	}
	public Integer getCategory () {
		return category;
	}
}
