package com.velronia.wefmanager.cache;

import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;

import java.io.File;

/**
 * The server's users as the notification mails need them: login name, full name and e-mail,
 * taken from the ItemRegistry.
 */
public class SecurityRealm {

	private static SecurityRealm instance;

	public static synchronized SecurityRealm getInstance() {
		if (instance == null) {
			instance = new SecurityRealm();
		}
		return instance;
	}

	/** @return the user, or null when the registry does not know the name */
	public WefmUser findUser(String name) {
		CacheFolder user = ItemRegistry.getInstance().getUser(name);
		if (user == null) {
			return null;
		}
		// The folder's name becomes the employee id, its label the employee name and its alias the
		// description.
		return new WefmUser(user.getName(), user.getLabel(), user.getAlias());
	}

	/** Makes sure the folder of a file that is about to be read or written exists. */
	public void prepareFile(File file, String purpose) {
		File dir = file.getAbsoluteFile().getParentFile();
		// A relative file is made absolute first, so a bare file name still has a parent; purpose
		// does not change what happens.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
	}
}
