package com.velronia.security;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class stores passwords for downstream systems
 * 
 * 
 */
public class DownstreamPasswordManager extends XmlReader implements Task {

	private static final String EMPTY = "";
	private boolean started = false;
	private static final String DOWNSTREAM_USERS_TAG = "DownstreamUsers";
	private boolean dirty = false;


	/**
	 * Returns true if the downstream password manager is enabled
	 * @return true if the downstream password manager is enabled, false to indicate otherwise 
	 */
	public boolean isEnabled () {
		// Enabled only if the system property has the expected value and
		// the downstream password store actually exists.
		if ( ! System.getProperty(ENABLE_PROPERTY, unnamed.A.F("")).equals(unnamed.A.F(""))) {
			return false;
		}
		if ( ! getStoreFile().exists()) {
			return false;
		}
		// Both conditions met, it's enabled
		return true;				
	}
		
	/**
	 * Membership of the singleton class
	 */
	private static DownstreamPasswordManager instance = null;
	private Hashtable<String, UserEntry> users = new Hashtable<String, UserEntry>();

	private static final String USERS_TAG = "Users";
	private static final String USERNAME_TAG = "UserName";
	private static final String USER_TAG = "User";
	private static final String PASSWORD_TAG = "Password";

	public static final String ENABLE_PROPERTY = "enable.downstream.password.manager";

	/**
	 * Private constructor for the singleton class
	 */
	private DownstreamPasswordManager() {

		// Attempt to load the file
		loadUsers();

	}
	
	/**
	 * A static method for retrieving the one and only instance of this class
	 * @return a class handle reference 
	 */
	public static DownstreamPasswordManager getInstance() {
		if (instance == null) {
			instance = new DownstreamPasswordManager();
		}
		return instance;
	}
	
	/**
	 * Retrieve a password entry by user name
	 * @param userName - The user name
	 * @return the password
	 */
	public String getPassword (String userName) {
		if (userName == null) {
			return null;
		}
		UserEntry ue = users.get(userName.toLowerCase());
		if (ue == null) {
			return null;
		} else {
			return ue.password;
		}
	}
	
	/**
	 * Set the password for a user. If the password is null, the user entry is removed
	 * @param userName - User name for which the password is to be set
	 * @param password - New password. If null, the user entry is removed
	 */
	public void setPassword (String userName, String password) {
		if (userName == null) {
			return;
		}
		UserEntry ue = users.get(userName.toLowerCase());
		if (ue == null) {
			ue = new UserEntry();
			users.put(userName.toLowerCase(), ue);	
		} else if (password == null) {
			users.remove(userName.toLowerCase());
			return;
		}
		ue.timestamp = System.currentTimeMillis();
		ue.password = password;
		dirty = true;
	}
	
	/**
	 * Load the users from the file, if it exists
	 * @return true if the file was loaded, false if it is missing or could not be read
	 */
	private boolean loadUsers() {
		File file = getStoreFile();
		if (!file.exists()) {
			// This is okay
			return false;
		}
		if (!loadDocument(file)) {
			// This is not okay
			return false;
		}

		users.clear();
        Node entry = findNode(USERS_TAG, 2);
		if (entry != null) {
			NodeList nl = entry.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node child = nl.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				UserEntry ue = new UserEntry();
				
				ue.timestamp		= getLong(child, EMPTY, 0);
				ue.password			= getValue(child, PASSWORD_TAG);
				
				String userName = getAttr(child, USERNAME_TAG);
				if (!userName.isEmpty()) {
					users.put(userName, ue);
				}
			}
			return true;
		}
		return true;
	}
	
	private boolean saveUsers() {
		
		if (!dirty) {
			// Avoid saving if it's not dirty
			return true;
		}
		
		// Boilerplate code
		document = createDocument();
		Node assoc = document.createElement(DOWNSTREAM_USERS_TAG);

		// Write items out
        Node userElements = document.createElement(USERS_TAG);
		Enumeration<String> keys = users.keys();
		while (keys.hasMoreElements()) {
			String userName = keys.nextElement();
			UserEntry ue 	= users.get(userName);
			Element user = document.createElement(USER_TAG);
			
			setValue(user, USERNAME_TAG,				userName);
			setAttr (user, PASSWORD_TAG, 				ue.password);
			
			setValue(user, EMPTY,						"" + ue.timestamp);

			userElements.appendChild(user);
		}

		// Save at this level
		assoc.appendChild(userElements);
		
		// Boiler plate
		document.appendChild(assoc);
		boolean ret = saveDocument(getStoreFile()); 
		dirty = false;
		return ret;

	}
		
	/** Stores the password of a user; the same as {@link #setPassword(String, String)}. */
	public void store (String userName, String password) {
		setPassword(userName, password);
	}

	/** Drops all user entries; the store is rewritten on the next run of the task. */
	public void clear () {
		users.clear();
		dirty = true;
	}

	/** Drops all user entries and deletes the store file. */
	public void invalidate () {
		clear();
		deleteStore();
	}

	public void deleteStore () {
		getStoreFile().delete();
	}
	
	/**
	 * Start the Service
	 */
	public void start() {
		if (started) {
			return;
		}
		PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
		TaskScheduler.getInstance().addTask(this);
		started = true;
	}
	
	/**
	 * Return the name of this task
	 */
	@Override
	public String getName3() {
		return unnamed.A.F("");
	}
	
	/**
	 * Execute the job
	 */
	@Override
	public void execute(boolean forced) {
		saveUsers();
	}	

	private File getStoreFile() {
		String path = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
		return new File(path);		
	}
	
	
	private static class UserEntry {
		long timestamp;			// Time of insert
		String password;		// Password of the user
	}

}
