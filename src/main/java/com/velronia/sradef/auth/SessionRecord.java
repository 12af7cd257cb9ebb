package com.velronia.sradef.auth;

import com.velronia.util.FileUtils2;

/**
 *	Represents a session to the application. The session is normally represented by a session ID.
 */
public class SessionRecord {

	/**
	 *	The unique session ID. 
	 */
	private String sessionId;
	private long lastAccessTime;
	private long creationTime;
	private boolean invalidated;
	private boolean loggedIn;
	private boolean expired;
	private boolean authenticated;
	private boolean destroyed;
	private String  username;
	private boolean timedOut;

	/**
	 *	Indicates whether or not the session has been invalidated by a call to invalidate();
	 */
	public boolean isInvalidated() {
		return invalidated;
	}
	public boolean isAuthenticated(){
		return authenticated;
	}
	public boolean isTimedOut(){
		return timedOut;
	}
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	public String getLastAccessTimeText() {
		return FileUtils2.formatTime(lastAccessTime);
	}
	
	/**
	 * Sets session ID and the lastAccessTime. See also touch(). 
	 */
	public SessionRecord(String sessionId){
		this.sessionId = sessionId;
		this.creationTime = System.currentTimeMillis();
		touch();
	}
	public void invalidate() {
		touch();
		invalidated = true;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 *	Sets the lastAccessTime 
	 */
	private void touch() {
		lastAccessTime = System.currentTimeMillis();
	}
	
	public boolean isExpired(){
		return expired;
	}
	public void setUsername(String username){
		touch();
		this.username = username;
	}
	public String getUsername() {
		return username;
	}
	public void markTimedOut(){
		touch();
		timedOut = true; 
	}
	public void markAuthenticated() {
		touch();
		authenticated = true;
	}
	public boolean isLoggedIn(){
		return loggedIn;
	}
	public void markLoggedIn(){
		touch();
		loggedIn = true;
	}
	public void markExpired(){
		touch();
		expired = true;
	}
	public boolean isDestroyed(){
		return destroyed;
	}
	public void setSessionId(String sessionId2) {
		touch();
		this.sessionId = sessionId2;
	}
	public String getCreationTimeText() {
		return FileUtils2.formatTime(creationTime);
	}
	public void markDestroyed() {
		destroyed = true;
		
	}
}
