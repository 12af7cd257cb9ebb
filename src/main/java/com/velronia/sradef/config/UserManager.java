/*
 * Keeps user accounts, roles and role assignments in memory and persists them to one XML file
 * under the application base directory. The private constructor loads that file once through
 * getInstance. Most mutators change only the in-memory lists, and nothing reaches disk until
 * save() rebuilds the whole document from those lists. checkLogin matches a user by name, password
 * and client IP, then ORs in role levels when roles are enabled. Lookups that find no local user
 * fall back to an optional external validator, and registered handlers are told of adds, updates
 * and removals.
 */
package com.velronia.sradef.config;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.sradef.api.RequestValueValidator;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds on XmlReader, whose document field, readFile, findNode, getValue, addElement, indent and
 * writeToFile are what load and save work through.
 */
public class UserManager extends XmlReader {
	
	public static final String	PUBLIC_ROLE   = "public";	
	
	/* Constants */
	private static final String USERS_TAG             = "users";
	private static final String USER_TAG              = "user";
	private static final String ENCRYPTED_ATTR        = "encrypted";
	private static final String ALLOWED_IP_ATTR       = "allowedIP";
	private static final String LEVEL_ATTR            = "level";
	private static final String NAME_ATTR             = "name";
	private static final String PASSWORD_ATTR         = "password";
	private static final String EMPTY                 = "";

	
	/**
	 * Set once in the static block from the application base directory; load, save and initialize
	 * all use this one path.
	 */
	private static final String filePath;
	/**
	 * Created lazily by getInstance and replaced by reset.
	 */
	private static UserManager instance = null;
	/**
	 * Answers password, allowed-IP and login checks when no local user matches the name.
	 */
	private RequestValueValidator externalAuth = null;
	/**
	 * Stays null until the first addListener call; notifyListeners treats null as having no
	 * handlers.
	 */
	private List<OAuthCallbackHandler> listeners;
	


	/**
	 * Links a user to a role by name only: getRolesForUser matches userName exactly, findRole
	 * matches roleName ignoring case, and an assignment naming a missing role is skipped.
	 */
	private static class RoleAssignment {
		private String roleName;
		private String userName;
	}

	/**
	 * One account as held in memory and written by save; password holds the stored form, encrypted
	 * or plain according to encrypted.
	 */
	public static class UserEntry {
		private int level;
		private boolean encrypted; 			// All new passwords will be encrypted, but for backward compatibility, old ones won't
		private String allowedIp;
		private String password;
		private String name; 
		/**
		 * Zero means unset, and save stamps it with the current time; updateUser sets it to now on
		 * each change.
		 */
		private long lastModified;

		/**
		 * Delegates to the static IP rule with this user's own list.
		 */
		private boolean allowsIp(String clientIPAddress) {
			return UserManager.isIpAllowed(allowedIp, clientIPAddress);
		}

		/**
		 * Decrypts with the default scheme and falls back to the length-32 variant when that
		 * throws CodedException, so values written by either setPassword branch can be read back.
		 */
		private String getPassword() {
			if (encrypted) {
				try {
					return FileUtils2.decrypt(password);
				} catch (CodedException e) {
					return FileUtils2.decryptWithLength(password, 32);
				}
			}
			return password;
		}

		/**
		 * For encrypted entries the scheme depends on a system property: when it matches, the
		 * default scheme is tried with the length-32 variant as fallback, otherwise the length-32
		 * variant is used directly. Plain entries keep the text as given.
		 */
		private void setPassword(String pass) {
			if (encrypted) {
				if (System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equals(unnamed.A.F(""))) {
					try {
						password = FileUtils2.encrypt(pass);
					} catch (CodedException e) {
						password = FileUtils2.encryptWithLength(pass, 32);
					}
				} else {
					password = FileUtils2.encryptWithLength(pass, 32);
				}
			} else {
				password = pass;
			}
		}
		
		/**
		 * A value of 1 is nonzero, so save keeps it instead of replacing it with the current time.
		 */
		public void resetLastModified() {
			lastModified = 1;
		}
	}

	/**
	 * A role: a name plus an integer level that checkLogin ORs into a user's own level.
	 */
	public static class ItemEntry {
		private String name;
		private int level;

		public int getLevel() { return level; }
		public String getName() { return name; }
		public String toString() { return name + unnamed.A.F("") + level; }
	}
	
	
	/**
	 * Roles and assignments are read and written only when rolesEnabled is set.
	 */
	private List<ItemEntry> roles 			= new Vector<ItemEntry>(10);
	private List<UserEntry> users 			= new Vector<UserEntry>(10);
	private List<RoleAssignment> roleAssignments = new Vector<RoleAssignment>(10);
	
	private boolean rolesEnabled = false; // This is read from the user store
	
	
	/**
	 * Names come out in list order; the array is empty when there are no users.
	 */
	public String[] getUserNames() {
		String[] names = new String[users.size()];
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			names[i] = ue.name;
		}
		return names;
	}
	
	
	/**
	 * Each check can only grant access, and false comes back only when none of them match. An
	 * empty or missing client address passes, as does an empty allowed list. Remaining list items
	 * are split by the tokenizer: an item whose last character is the marker is matched as a
	 * prefix with that character dropped, and any other item must equal the client address
	 * exactly.
	 */
	public static boolean isIpAllowed(String allowedIp, String clientIPAddress) {
		// If the client IP is not defined, pass the buck on to the next check
		if (clientIPAddress == null || clientIPAddress.length() == 0)
			return true;
				
		if (clientIPAddress.startsWith(unnamed.A.F("")) || clientIPAddress.startsWith(unnamed.A.F("")))
			return true;

		// If no specific IP list is defined, everything passes
		if (allowedIp == null || allowedIp.trim().length() == 0)
			return true;
			
		// If the list contains 'localhost' allow it if the client IP is a local address
		if (allowedIp.toLowerCase().indexOf("localhost") >= 0 && NetworkUtils.isLocalAddress(clientIPAddress)) 
			return true;
		
		// A second keyword in the list also admits local IPv4, local IPv6 and two further address
		// prefixes.
		if (allowedIp.toLowerCase().indexOf(unnamed.A.F("")) >= 0) {
			if (NetworkUtils.isLocalAddress(clientIPAddress)) {
				return true;
			}
			
			if (NetworkUtils.isLocalIpv6Address(clientIPAddress)) {
				return true;
			}
			
			if (clientIPAddress.startsWith(unnamed.A.F("")) || clientIPAddress.startsWith(unnamed.A.F(""))) {
				return true;
			}

		}


		// Check the rest of the IPs
		ArgumentTokenizer items = new ArgumentTokenizer(allowedIp, unnamed.A.F(""));
		int counter = 0;
		while (counter < items.countTokens()) {
			String item = items.getToken(counter);
			if (item.endsWith(unnamed.A.F(""))) {
				String temp = item.substring(0, item.length() - 1);
				if (clientIPAddress.indexOf(temp) == 0) {

					return true;
				}
			} else {
				if (item.equals(clientIPAddress)) {
					return true;
				}
			}
			counter ++;
		}
		return false;
	}

	


	public String getFilePath() {
		return filePath;
	}


	
	/**
	 * Handlers run in the order added; an exception from one stops the rest and reaches the
	 * caller.
	 */
	private void notifyListeners(HttpServletRequest request , CallbackEvent action, String userName) {
		if (listeners == null)
			return;

		for (OAuthCallbackHandler listener : listeners) {
			listener.handle(request, action, userName);			
		}
	}

	public void setRolesEnabled(boolean flag) {
		rolesEnabled = flag;
	}


	/**
	 * Sets the allowed IP for the specified user.
	 *@param userName - The name of the user whose IPs needs to be reset
	 *@param ip - The list of IP to be allowed
	 *@return Indication if the operation was successful. The false status means there is no user defined with the specified username 
	 */
	public boolean setAllowedIp(String userName, String ip) {
		// Matches the name exactly and changes memory only; save must be called to persist.
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equals(userName)) {
				// Found
				if (ip != null) {
					ue.allowedIp = ip.trim(); 
				} else {
					ue.allowedIp = EMPTY;
				}
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Creates the public role at level 0 if absent, then assigns it to each user that lacks it;
	 * save runs only when something changed.
	 */
	public void ensurePublicRoles() {
		// Don't do anything if roles are not enabled
		if (!rolesEnabled)
			return;

		boolean modified = false;
		int pr = getRoleLevel(PUBLIC_ROLE);
		if (pr == -1) {
			addRole(PUBLIC_ROLE, 0);
			modified = true;
		}

		for (int i = 0; i < users.size(); i ++) {
			// This local list holds the user's resolved roles and hides the roles field.
			List<ItemEntry> roles = getRolesForUser(users.get(i).name); 
			boolean found = false;
			for (int j = 0; j < roles.size(); j++) {
				if (roles.get(j).name.equals(PUBLIC_ROLE)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				RoleAssignment ra = new RoleAssignment();
				ra.roleName = PUBLIC_ROLE;
				ra.userName = users.get(i).name;
				roleAssignments.add(ra);
				modified = true;
			}
		}
		
		if (modified)
			save();
	}
	
	
	/**
	 * Removes duplicate users from the user list. For each duplicate name, the first entry with that 
	 * name is removed.  
	 *@return a boolean flag to indicate if any duplicates were removed
	 */
	public boolean removeDuplicateUsers() {
		// Example: names a, b, a give duplicates [a], and removeUser deletes the first a while the
		// later one stays. A name seen three times is listed twice, so two of its three entries
		// go.
		Set<String> names = new HashSet<String>();
		List<String> duplicateUssers = new ArrayList<String>();
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (names.contains(ue.name)) {
				duplicateUssers.add(ue.name);
			} else {
				names.add(ue.name);				
			}
		}
		
		for (int i = 0; i < duplicateUssers.size(); i ++) {
			removeUser(duplicateUssers.get(i));
		}
		
		if (duplicateUssers.size() > 0)
			return true;
		return false;
	}
	
	
	/**
	 * New users default to encrypted storage.
	 */
	public UserEntry addUser(String userName, String password, String allowedIp,  int level) {
		return addUserWithFlag(userName, password, allowedIp, level, true);
	}
	

	/**
	 * Reads the user file, if present, into the still-empty lists.
	 */
	private UserManager() {
		load();		
	}
	
	public UserEntry addUserWithFlag (String userName, String password, String allowedIp,  int level, boolean encrypt) {
		return addUserFromRequest(null, userName, password, allowedIp, level, encrypt);
	}
	
	
	/**
	 * Case-insensitive match; -1 when no user matches.
	 */
	public long getLastModified(String userName) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equalsIgnoreCase(userName)) {
				return ue.lastModified;
			}
		}
		return -1;
	}

	/**
	 * Exact-case name match; -1 when absent.
	 */
	public int getUserLevel(String userName) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equals(userName)) {
				return ue.level;
			}
		}
		return -1;
	}


	/**
	 * Not synchronized; the first caller triggers the file load.
	 */
	public static UserManager getInstance() {
		if (instance == null)
			instance = new UserManager();
		return instance;
	}

	public boolean save() {		
		boolean flag = true;

		PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("")  + filePath);		
		
		// Starts from a fresh document so the file is rewritten in full from the in-memory lists.
		document = super.reinitializeStructures();		

		/* Prepare structure */
		Element root = document.createElement(unnamed.A.F(""));
		document.appendChild(root);
			

		this.addElement(root, unnamed.A.F(""), new Boolean(rolesEnabled).toString(), 1);
		
		Node usersNode = document.createElement(USERS_TAG);
		root.appendChild(indent(1));
		root.appendChild (usersNode);
		for (int i = 0; i < users.size(); i ++) {
			UserEntry userEntry = users.get(i);
			Element userNode = document.createElement(USER_TAG);

			// Flipping encrypted before setPassword makes it encrypt the plain text, so every
			// entry is written encrypted and the in-memory entry changes as well.
			if (!userEntry.encrypted) {
				String temp = userEntry.password;
				userEntry.encrypted = true;
				userEntry.setPassword(temp);  // <- this will encrypt the password
			}
				
			// Entries never stamped get the save time; the value 1 set by resetLastModified is
			// kept.
			if (userEntry.lastModified == 0)
				userEntry.lastModified = System.currentTimeMillis();

			userNode.setAttribute(NAME_ATTR , userEntry.name);
			userNode.setAttribute(PASSWORD_ATTR, userEntry.password);
			userNode.setAttribute(ALLOWED_IP_ATTR, userEntry.allowedIp == null ? EMPTY : userEntry.allowedIp);
			userNode.setAttribute(LEVEL_ATTR, EMPTY + userEntry.level);
			userNode.setAttribute(ENCRYPTED_ATTR, EMPTY + userEntry.encrypted);
			userNode.setAttribute("", EMPTY + userEntry.lastModified);
			usersNode.appendChild(indent(2));
			usersNode.appendChild (userNode);
		}
		usersNode.appendChild(indent(1));



		// With roles disabled, roles and assignments held in memory are not written.
		if (rolesEnabled) {
			Node rolesNode = document.createElement(unnamed.A.F(""));
			root.appendChild(indent(1));
			root.appendChild (rolesNode);

			for (int i = 0; i < roles.size(); i ++) {
				ItemEntry roleEntry = roles.get(i);
				Element roleNode = document.createElement("role");
	
				roleNode.setAttribute(unnamed.A.F("") , roleEntry.name);
				roleNode.setAttribute(LEVEL_ATTR , EMPTY + roleEntry.level);
				
				rolesNode.appendChild(indent(2));
				rolesNode.appendChild (roleNode);
			}			
			rolesNode.appendChild(indent(1));


			Node roleAssignmentsNode = document.createElement(unnamed.A.F(""));
			root.appendChild(indent(1));
			root.appendChild (roleAssignmentsNode);

			for (int i = 0; i < roleAssignments.size(); i ++) {
				RoleAssignment roleAssignment = roleAssignments.get(i);
				Element roleAssignmentNode = document.createElement(unnamed.A.F(""));
	
				roleAssignmentNode.setAttribute(unnamed.A.F("") , roleAssignment.roleName);
				// String.valueOf writes the text null for an assignment without a user name
				// instead of throwing.
				roleAssignmentNode.setAttribute("userName" , String.valueOf(roleAssignment.userName));
				
				roleAssignmentsNode.appendChild(indent(2));
				roleAssignmentsNode.appendChild (roleAssignmentNode);
			}			
			roleAssignmentsNode.appendChild(indent(1));
		}

		/* Finally, write the tree to the file */
		root.appendChild(indent(0));
		// Overwrites the file at filePath.
		writeToFile(filePath);
		return flag;		
	}


	/**
	 * Gets the allowed IP list for the specified user 
	 * @param userName - The name of the user
	 * @return allowed IP for the specified user, or an empty String if the user has not allowed IPs defined
	 */
	public String getAllowedIp(String userName) {
		// Case-insensitive match; for unknown users the external validator's getRequestAttr
		// answers when one is set.
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equalsIgnoreCase(userName)) {
				if (ue.allowedIp == null) {
					return EMPTY;
				}
				return ue.allowedIp;
			}
		}
		if (externalAuth != null) {
			return externalAuth.getRequestAttr(userName);
		}
		return EMPTY;
	}
	
	/**
	 * Exact-case lookup, with the external validator as fallback.
	 */
	public String getPassword(String userName) {
		return findPassword(userName, true);
	}

	
	/**
	 * Does not check for an existing role of the same name; findRole and getRoleLevel return the
	 * first match.
	 */
	public void addRole (String role, int level) {
		ItemEntry entry = new ItemEntry();
		entry.name = role;
		entry.level = level;
		roles.add(entry);
	}


	/**
	 * Exact-case match; the new name is stored as given, whereas changeUserName lowercases it.
	 */
	public boolean renameUser(String oldName, String newName) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equals(oldName)) {
				ue.name = newName;
				return true;
			}
		}
		return false;
	}

	public void setExternalAuth(RequestValueValidator validator) {
		externalAuth = validator;
	}

	public void addListener(OAuthCallbackHandler callbackHandler) {
		if (listeners == null) {
			listeners = new ArrayList<OAuthCallbackHandler>();
		}
		listeners.add(callbackHandler);
	}
	

	/**
	 * Updates every user at that level and returns true if at least one matched.
	 */
	public boolean setAllowedIpForLevel(int level, String ip) {
		boolean flag = false;
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.level == level) {
				// Found
				if (ip != null) {
					ue.allowedIp = ip.trim(); 
				} else {
					ue.allowedIp = EMPTY;
				}
				flag = true;
			}
		}
		return flag;
	}

	
	/**
	 * Returns the first matching user's list only.
	 */
	public String getAllowedIpForLevel(int level) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.level == level) {
				if (ue.allowedIp == null) {
					return EMPTY;
				}
				return ue.allowedIp;
			}
		}
		return EMPTY;
	}

	private ItemEntry findRole(String role) {
		for (int i = 0; i < roles.size(); i ++) {
			if (roles.get(i).name.equalsIgnoreCase(role)) {
				return roles.get(i);
			}
		}
		return null;
	}

	/**
	 * Deletes the file first only when replaceExisting is set. If the file still exists
	 * afterwards, false comes back with nothing changed. Otherwise the admin is added at level 1
	 * with no IP limit and saved, together with any users already loaded into memory.
	 */
	public boolean initialize(String defaultAdminUName, String pwd, boolean replaceExisting) {

		// If the file exists and if we must delete it if it is there
		File fd = new File(this.filePath);
		if (fd.exists()) {
			if (replaceExisting) {
				fd.delete();
			}			
		}
		
		fd = new File(this.filePath);
		if (fd.exists()) {
			return false;
		}		
		addUser(defaultAdminUName, pwd, "", 1);
		save();
		return true;
	}
	
	/**
	 * Role assignments for the name are removed whether or not a user matches; listeners are
	 * notified before the entry is removed, and only when it exists.
	 */
	public boolean removeUserFromRequest(HttpServletRequest request, String userName) {
		int index = -1;
		for (int i = 0; i < users.size(); i ++) {
			if (users.get(i).name.equals(userName)) {
				index = i;
				break;
			}
		}
		
		/* Remove any related role assignments */
		for (int i = roleAssignments.size() - 1; i >= 0; i --) {
			if (roleAssignments.get(i).userName.equals(userName)) {
				roleAssignments.remove(i);
			}
		}
		
		
		if (index >= 0) {
			this.notifyListeners(request, CallbackEvent.REMOVE, userName);
			users.remove(index);
			return true;
		}
		
		return false;
	}
	
	

	/**
	 * Delegates to updateUser without a request, so it changes an existing user and returns false
	 * when none matches.
	 */
	public boolean addUserWithIp(String userName, String password, String ip) {
		return updateUser(null, userName, password, ip);
	}
	
	
	private UserEntry findUser(String userName) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equals(userName)) {
				return ue;
			}
		}
		return null;
	}
	
	
	/**
	 * Replaces the fields of an existing exact-name entry or appends a new one; the name is stored
	 * as given, not lowercased. lastModified is left alone, so a new entry is stamped at the next
	 * save. Listeners hear of the add only when request is non-null.
	 */
	public UserEntry addUserFromRequest(HttpServletRequest request, String userName, String password, String allowedIp,  int level, boolean encrypt) {

		UserEntry ue = findUser(userName);
		if (ue == null) {
			ue = new UserEntry();
			users.add(ue);
		}
		
		ue.encrypted = encrypt;
		ue.name = userName;
		ue.allowedIp = (allowedIp == null ? EMPTY : allowedIp);
		ue.level = level;
		// encrypted must be set first because setPassword reads it to decide whether to encrypt.
		ue.setPassword(password);
		
		if (request != null) {
			this.notifyListeners(request, CallbackEvent.ADD, userName);
		}
		
		return ue;
	}
	

	/**
	 * Builds a new instance that rereads the file and installs it for later getInstance calls; the
	 * object this is called on keeps its own lists.
	 */
	public void reset() {
		instance = new UserManager();
	}


	/** 
	 * Gets a list of names of users having the specified level. The names are not sorted in any particular order
	 * @param level - The level that User names need to be fetched for
	 * @return list of users that have the specified level
	 */
	public List<String> getUsersByLevel(int level){
		List<String> result = new ArrayList<String>();
		for (UserEntry ue: users) {
			if (ue.level == level) {
				result.add(ue.name);
			}
		}
		return result;
	}


	/**
	 * Returns false when the file is missing or unreadable. A parse error inside the try is logged
	 * and also returns false, leaving whatever users and roles were added before it.
	 */
	private boolean load() {
		// If the XML file is not there... nothing to load
		File fd = new File(filePath);
		if (!fd.exists())
			return false;

		// Are we able to read this file???
		if (!readFile(filePath)) {
			return false;
		}

		
		// Roles are enabled only when the stored value equals the expected text; a missing value
		// defaults to false.
		rolesEnabled = getValue(unnamed.A.F(""), "false").equals(unnamed.A.F(""));
		
		try {			

			// get all users
			Node usersNode = findNode(USERS_TAG , 2);
			NodeList userNodes = usersNode.getChildNodes();
			Set<String> loadedUsers = new HashSet<String>();

			for (int i = 0; i < userNodes.getLength(); i ++) {
				Node userNode = userNodes.item(i);
				if (userNode.getNodeType() == Node.ELEMENT_NODE) {
					Element userElement = (Element) userNode;

					// Parse only if there is a user name, a password, the encrypted flag and a level
					if (!userElement.hasAttribute(NAME_ATTR) || !userElement.hasAttribute(PASSWORD_ATTR) || !userElement.hasAttribute(ENCRYPTED_ATTR)  || !userElement.hasAttribute(LEVEL_ATTR)){
						PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
                        continue;
					}

					UserEntry ue = new UserEntry();
					ue.name  = userElement.getAttribute(NAME_ATTR);
					ue.password  = userElement.getAttribute(PASSWORD_ATTR);
					// A non-numeric level throws and ends the whole load through the catch below.
					ue.level = Integer.parseInt(userElement.getAttribute(LEVEL_ATTR));
					ue.encrypted = userElement.getAttribute(ENCRYPTED_ATTR).equalsIgnoreCase(unnamed.A.F(""));
					if (ue.name != null) {
						// Names are lowercased and trimmed, so exact-case lookups elsewhere need
						// lowercase input to find loaded users.
						ue.name = ue.name.toLowerCase().trim();						
					}

					if (userElement.hasAttribute(ALLOWED_IP_ATTR)) {
						ue.allowedIp = userElement.getAttribute(ALLOWED_IP_ATTR);
					} else {
						ue.allowedIp = EMPTY;
					}

					if (userElement.hasAttribute("")) {
						ue.lastModified = FileUtils2.parseLong(userElement.getAttribute(""), 0);
					} else {
						ue.lastModified = 0;	// Not available
					}

					// Only add it if we haven't seen this user before
					if (!!!loadedUsers.contains(ue.name)) {
						loadedUsers.add(ue.name);
						users.add(ue);						
					} else {
						PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + ue.name + unnamed.A.F(""));
					}
				}
			}
			
			
			if (rolesEnabled) {
				// get all roles
				Node rolesNode = findNode(unnamed.A.F(""), 2);
				// With no roles element the method returns early, so role assignments are not read
				// either.
				if (rolesNode == null) {
					return true;
				}
				NodeList roleNodes = rolesNode.getChildNodes();
				for (int i = 0; i < roleNodes.getLength(); i ++) {
					Node roleNode = roleNodes.item(i);
					if (roleNode.getNodeType() == Node.ELEMENT_NODE) {
						Element roleElement = (Element) roleNode;
						
						// Parse only if the role has a name and a level
						if (!roleElement.hasAttribute(unnamed.A.F("")) || !roleElement.hasAttribute(LEVEL_ATTR)){
							PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
	                        continue;
						}
						
						ItemEntry ire = new ItemEntry();
						ire.name  = roleElement.getAttribute(unnamed.A.F(""));
						ire.level = Integer.parseInt(roleElement.getAttribute(LEVEL_ATTR));
						roles.add(ire);						
					}	
				}

				// get all role assignments, as save() writes them
				Node roleAssignmentsNode = findNode(unnamed.A.F(""), 2);
				// A missing assignments element leaves the list empty.
				NodeList roleAssignmentNodes = roleAssignmentsNode == null ? null : roleAssignmentsNode.getChildNodes();
				for (int i = 0; roleAssignmentNodes != null && i < roleAssignmentNodes.getLength(); i ++) {
					if (roleAssignmentNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element roleAssignmentElement = (Element) roleAssignmentNodes.item(i);
						RoleAssignment ra = new RoleAssignment();
						ra.roleName = roleAssignmentElement.getAttribute(unnamed.A.F(""));
						ra.userName = roleAssignmentElement.getAttribute("userName");
						roleAssignments.add(ra);
					}
				}
			}

			
	
		} catch (Exception e) {			
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			return false;			
		}
		
		return true;
		
	}

	
	public int countUsersAtLevel(int level) {
		int counter = 0;
		for (int i = 0; i < users.size(); i ++) {
			if (users.get(i).level == level)
				counter ++;
		}
		return counter;
	}
	
	/**
	 * Case-insensitive match; stamps lastModified with now and notifies listeners when found,
	 * passing request even when it is null.
	 */
	public boolean updateUser(HttpServletRequest request, String userName, String password, String allowedIp) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (ue.name.equalsIgnoreCase(userName)) {
				// Found
				ue.setPassword(password);
				
				// Use the current time as last modified
				ue.lastModified = System.currentTimeMillis();
				
				if (allowedIp != null) {
					ue.allowedIp = allowedIp.trim(); 
				} else {
					ue.allowedIp = EMPTY;
				}
				this.notifyListeners(request, CallbackEvent.UPDATE, userName);
				return true;
			}
		}	

		// User not found
		return false;
	}
			
	

	/**
	 * The flag only selects name matching: true compares exactly, false ignores case. Either way,
	 * when no local user matches, the external validator is asked if one is set, otherwise null
	 * comes back.
	 */
	public String findPassword(String userName, boolean okToGetFromExternalAuth) {
		for (int i = 0; i < users.size(); i ++) {
			UserEntry ue = users.get(i);
			if (okToGetFromExternalAuth) {
				if (ue.name.equals(userName)) {
					return ue.getPassword();
				}
			} else {
				if (ue.name.equalsIgnoreCase(userName)) {
					return ue.getPassword();
				}
			}
		}

		if (externalAuth != null) {
			return externalAuth.getExpectedValue(userName);
		}
		
		return null;
	}
	
	public boolean isRolesEnabled() {
		return rolesEnabled;
	}

	
	/**
	 * Rejects null or empty names and names equal ignoring case; the first case-insensitive match
	 * gets newName lowercased, while role assignments keep the old name.
	 */
	public boolean changeUserName(String oldName, String newName) {
		if ((newName == null || newName.isEmpty()) || (oldName == null || oldName.isEmpty())) {
			return false;
		}
		
		if (oldName.equalsIgnoreCase(newName)) {
			return false;
		}

		Iterator<UserEntry> iter = users.iterator();
		while (iter.hasNext()) {
			UserEntry ue = iter.next();
			if (ue.name.equalsIgnoreCase(oldName)) {
				ue.name = newName.toLowerCase();
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/** 
	 * @param request - the servlet request
	 * @returns the "level" for the specified credentials, or -1 if the credentials are incorrect
	 */
	public int checkLogin(String user, String pwd, HttpServletRequest request) {
		
		String clientIPAddress = null;
		boolean useExternalValidator = false;
		// Without a request no address is known, so the allowed-IP check is skipped.
		if (request != null) {
			clientIPAddress = RequestUtils.getRemoteAddress(request);
		}
		
		for (int i = 0; i < users.size(); i ++ ) {
			UserEntry ue = users.get(i);
			// A user matches by case-insensitive name and an equal decrypted password.
			if (ue.name.equalsIgnoreCase(user) && (useExternalValidator || ue.getPassword().equals(pwd))) {
				if (clientIPAddress != null && clientIPAddress.length() > 0) {
					// A rejected address moves on to later entries, so another entry with the same
					// name could still match.
					if (!ue.allowsIp(clientIPAddress)) { 						
						continue;
					}
				}

				int flag = ue.level;
				
				if (rolesEnabled) {
					/* 
					 * Adds the levels of the roles assigned to this user to the level assigned 
					 * to the user itself.
					 */					
					List<ItemEntry> roleEntries = getRolesForUser(ue.name);
					for (int k =0; k < roleEntries.size(); k ++) {
						ItemEntry rm = roleEntries.get(k);
						// Levels combine bitwise: user level 1 with roles at 2 and 4 gives 1|2|4 =
						// 7, while a role at 0, such as public, adds nothing.
						flag = flag | rm.level;
					}
				}								
				
				return flag;
			}
		}
		
		// Reached only when no local entry matched; without a validator the result is -1.
		if (externalAuth != null) {
			return externalAuth.checkValue(user, pwd, clientIPAddress, request);
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Each entry is the role's toString: name, separator, level.
	 */
	public List<String> getRoleDescriptions() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < this.roles.size(); i ++) {
			result.add(roles.get(i).toString());
		}
		return result;
	}
	

	/**
	 * Exact-case userName match; a role assigned twice appears twice in the result.
	 */
	public List<ItemEntry> getRolesForUser(String userName) {
		List<ItemEntry> result = new ArrayList<ItemEntry>();
		for (int i = 0; i < roleAssignments.size(); i ++) {
			if (roleAssignments.get(i).userName.equals(userName)) {
				ItemEntry rm = findRole(roleAssignments.get(i).roleName);
				if (rm != null) {
					result.add(rm);
				}
			}
		}
		return result;
	}


	/**
	 * Listeners, if any match, receive a null request.
	 */
	public boolean removeUser(String userName) {
		return removeUserFromRequest((HttpServletRequest)null, userName);
	}


	/**
	 * Case-insensitive; -1 when absent, which ensurePublicRoles uses to detect a missing role.
	 */
	public int getRoleLevel(String roleName) {
		for (int i = 0; i < roles.size(); i ++) {
			if (roles.get(i).name.equalsIgnoreCase(roleName)) {
				return roles.get(i).level;
			}
		}
		return -1;
	}



	

	static {
		// Runs when the class loads, so AppConfig must be ready before the first UserManager
		// access; the path is the base directory plus a fixed suffix.
		filePath = new StringBuilder(String.valueOf(AppConfig.getInstance().getBaseDirectory()))
		.append(unnamed.A.F(""))
		.toString();
	}






}
