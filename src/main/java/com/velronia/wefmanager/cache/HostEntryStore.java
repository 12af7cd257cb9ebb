package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The further Active Directory / LDAP servers that a login is tried against when the main
 * server refuses it, kept in a file in the data directory.
 */
public class HostEntryStore {

	private static final String STORE_NAME = "adservers.properties";
	/**
	 * The order here must match the v arrays in load and save; a new field means changing all
	 * three.
	 */
	private static final String[] FIELDS = { "adHost", "adDomain", "memberOf", "ldapType", "userRdnAttr",
			"searchBase", "ouFilter", "userNameAttr" };

	private final List<AdSettings> entries = new ArrayList<AdSettings>();
	/** Set when the store file exists but could not be read, so it is not overwritten. */
	private boolean loadFailed;

	public HostEntryStore() {
		load();
	}

	public static File getStoreFile() {
		return new File(AppConfig.getInstance().getDataDir(), STORE_NAME);
	}

	/** @return true when at least one further server is stored */
	public static boolean isConfigured() {
		// Reads the file again on every call.
		return !new HostEntryStore().getEntries().isEmpty();
	}

	/**
	 * Both getters return the same live list; changes through it are written only by the next
	 * addEntry.
	 */
	public List<AdSettings> getEntries() {
		return entries;
	}

	public List<AdSettings> getServers() {
		return entries;
	}

	/** Adds the server and writes the store. */
	public void addEntry(AdSettings settings) {
		entries.add(settings);
		save();
	}

	private void load() {
		File file = getStoreFile();
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			loadFailed = true;
			return;
		}
		// Reading stops at the first index without an adHost key.
		for (int i = 0; p.getProperty(i + ".adHost") != null; i++) {
			AdSettings s = new AdSettings();
			String[] v = new String[FIELDS.length];
			for (int f = 0; f < FIELDS.length; f++) {
				// Missing fields read as empty strings.
				v[f] = p.getProperty(i + "." + FIELDS[f], "");
			}
			s.adHost = v[0];
			s.adDomain = v[1];
			s.memberOf = v[2];
			s.ldapType = v[3];
			s.userRdnAttr = v[4];
			s.searchBase = v[5];
			s.ouFilter = v[6];
			s.userNameAttr = v[7];
			entries.add(s);
		}
	}

	private void save() {
		if (loadFailed) {
			PerfLog.log3(PerfLog.ERROR, this, getStoreFile() + ": could not be read, left unchanged");
			return;
		}
		Properties p = new Properties();
		for (int i = 0; i < entries.size(); i++) {
			AdSettings s = entries.get(i);
			String[] v = { s.adHost, s.adDomain, s.memberOf, s.ldapType, s.userRdnAttr, s.searchBase, s.ouFilter,
					s.userNameAttr };
			for (int f = 0; f < FIELDS.length; f++) {
				// Null fields are written as empty strings.
				p.setProperty(i + "." + FIELDS[f], v[f] == null ? "" : v[f]);
			}
		}
		// The whole file is rewritten; a failure, such as a missing data directory, is only
		// logged.
		try (OutputStream out = new FileOutputStream(getStoreFile())) {
			p.store(out, null);
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
	}
}
