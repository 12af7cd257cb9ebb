package com.velronia.wefmanager.cache;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.FileDetails;
import com.velronia.wefmanager.branding.PublicLinkObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The server's public links (shared files, quick-share upload folders) and its access list of
 * keys, kept in one file in the data directory. It also answers the base URL that links are
 * given out under.
 */
public class AccessGate {

	/** Separates the owner from the link id in the name of a quick-share folder. */
	public static final String NAME_SEPARATOR = "_";

	private static final String STORE_NAME = "publiclinks.properties";
	private static final String QUICK_SHARE_DIR = "quickshare";
	/** How long a quick-share link lasts: 14 days. */
	private static final long QUICK_SHARE_DAYS = 14;

	private static AccessGate instance;

	/**
	 * Insertion order keeps the link.N numbering in save stable between saves.
	 */
	private final Map<String, PublicLinkObject> links = new LinkedHashMap<String, PublicLinkObject>();
	private final List<String> accessList = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	/** Set when the store file exists but could not be read, so it is not overwritten. */
	private boolean loadFailed;

	public static synchronized AccessGate getInstance() {
		if (instance == null) {
			instance = new AccessGate();
		}
		return instance;
	}

	private AccessGate() {
		load();
	}

	// ------------------------------------------------------------------ URLs and summaries

	/**
	 * @param publicUrl the address for outside users, else the one inside the network
	 * @return the address links are given out under, ending with a slash
	 */
	public static String getBaseUrl(boolean publicUrl) {
		SettingsStore s = SettingsStore.getInstance();
		// A blank setting falls back to the application's base URL.
		String host = s.getValue(publicUrl ? "publicIPForUrl" : "privateIPForUrl", "").trim();
		if (host.length() == 0) {
			String base = AppConfig.getInstance().getBaseUrl();
			return base == null || base.endsWith("/") ? String.valueOf(base) : base + "/";
		}
		// useSSLForPublicLinks applies only when a host is configured.
		boolean ssl = s.getValue("useSSLForPublicLinks", "false").equalsIgnoreCase("true");
		return (ssl ? "https://" : "http://") + host + "/";
	}

	/**
	 * @return the base URL for links, when public links are enabled
	 * @throws CodedException when they are not
	 */
	public static String check(boolean publicUrl) throws CodedException {
		// Any value other than "true", ignoring case, counts as disabled.
		if (!SettingsStore.getInstance().getValue("enablePublicLinks", "false").equalsIgnoreCase("true")) {
			throw new CodedException("Public links are disabled", 1);
		}
		return getBaseUrl(publicUrl);
	}

	/**
	 * @return a line on the links: how many exist, how many are active, with their ids if asked
	 * @throws CodedException when public links are disabled
	 */
	public static String buildSummary(boolean activeOnly, boolean withIds) throws CodedException {
		check(false);
		AccessGate gate = getInstance();
		StringBuilder ids = new StringBuilder();
		int active = 0;
		// The gate's lock keeps the map unchanged while counting.
		synchronized (gate) {
			for (PublicLinkObject link : gate.links.values()) {
				boolean isActive = !link.isDisabled() && !link.isExpired();
				if (isActive) {
					active++;
				}
				// With activeOnly, inactive links still count in the total, but their ids are left
				// out.
				if (withIds && (isActive || !activeOnly)) {
					ids.append(' ').append(link.getId());
				}
			}
			// For example, 3 links with 2 active and ids asked for give "3/2 ab cd", each id
			// preceded by a space.
			return gate.links.size() + "/" + active + ids;
		}
	}

	// ------------------------------------------------------------------ access list

	/**
	 * @return 1 when the path names a public link (show the link page), 2 when it is a key of
	 *         the access list (grant, then show), 0 to serve the file
	 */
	public synchronized int check(String path, HttpServletRequest request) {
		if (path == null || path.length() == 0) {
			return 0;
		}
		PublicLinkObject link = links.get(path);
		// An active link wins over the access list; a disabled or expired one falls through to the
		// list.
		if (link != null && !link.isDisabled() && !link.isExpired()) {
			return 1;
		}
		return accessList.contains(path) ? 2 : 0;
	}

	public synchronized void addUser(String key) {
		// Keys are stored trimmed; blank and duplicate keys are ignored.
		if (key != null && key.trim().length() > 0 && !accessList.contains(key.trim())) {
			accessList.add(key.trim());
		}
	}

	public synchronized List<String> getEntryList() {
		// A copy, so callers neither change the list nor iterate it while it changes.
		return new ArrayList<String>(accessList);
	}

	// ------------------------------------------------------------------ links

	/**
	 * Shares files of a folder.
	 * @return the link's URL
	 */
	public String archive(String owner, String baseDir, String[] files, boolean desktopClient,
			boolean notificationEnabled, long expiration, String id, String password, String notificationAddress,
			String endUserName, String endUserEmail, boolean openAccess) throws CodedException {
		// Checked first, so no link is stored for a missing folder.
		if (!new File(baseDir).isDirectory()) {
			throw new CodedException("No folder " + baseDir, 2);
		}
		// A caller-given id replaces any stored link with that id once registered.
		PublicLinkObject link = newLink(id, owner);
		link.setCurrentPath(baseDir);
		link.setMountingPoint(new File(baseDir).getName());
		link.getSelectedFileNames().addAll(Arrays.asList(files));
		link.setDesktopClient(desktopClient);
		link.setNotificationEnabled(notificationEnabled);
		link.setExpiration(expiration);
		// A null or empty password is stored as 0, the value for no password.
		link.setPasswordHash(password == null || password.length() == 0 ? 0 : password.hashCode());
		link.setNotificationAddress(notificationAddress);
		link.setEndUserName(endUserName);
		link.setEndUserEmail(endUserEmail);
		link.setOpenAccess(openAccess);
		// The upload folder is the shared folder itself, so uploads land beside the shared files.
		link.setUploadFolder(baseDir);
		register(link);
		return getLinkMapping(link.getId());
	}

	/**
	 * Creates a quick-share link with its own folder below the data directory.
	 * @param forUpload the owner's files are uploaded into it, rather than shared from it
	 */
	public PublicLinkObject createQuickShareLink(String owner, boolean forUpload) {
		PublicLinkObject link = newLink(null, owner);
		// The folder is named owner_id, the name that lookup matches on.
		File dir = new File(new File(AppConfig.getInstance().getDataDir(), QUICK_SHARE_DIR),
				owner + NAME_SEPARATOR + link.getId());
		link.setUploadFolder(dir.getAbsolutePath());
		link.setCurrentPath(dir.getAbsolutePath());
		// The shared and upload folders are the same place.
		link.setMountingPoint(dir.getName());
		// 14 days are 14 * 86,400,000 = 1,209,600,000 ms; the long constant keeps the product out
		// of int range.
		link.setExpiration(System.currentTimeMillis() + QUICK_SHARE_DAYS * 24 * 60 * 60 * 1000L);
		link.setNotificationEnabled(!forUpload);
		// The folder is not created here; prepareFolder does that.
		register(link);
		return link;
	}

	/** @return the active link that shares files or folders, or null */
	public synchronized PublicLinkObject findLink(String id) {
		PublicLinkObject link = findDirectLink(id);
		// Single-file links are left out here; findDirectLink returns them.
		return link == null || isSingle(link) ? null : link;
	}

	/** @return the unexpired link of this id, whatever it shares, or null */
	public synchronized PublicLinkObject findDirectLink(String id) {
		PublicLinkObject link = id == null ? null : links.get(id);
		// Only expiry is checked here; a disabled link is still returned.
		return link == null || link.isExpired() ? null : link;
	}

	public synchronized boolean isSingleFileLink(String id) {
		PublicLinkObject link = findDirectLink(id);
		return link != null && isSingle(link);
	}

	private boolean isSingle(PublicLinkObject link) {
		List<File> files = link.getFiles();
		// isFile reads the disk; a missing file never counts as single.
		return files.size() == 1 && files.get(0).isFile();
	}

	/** @return the URL of the link */
	public synchronized String getLinkMapping(String id) throws CodedException {
		if (id == null || !links.containsKey(id)) {
			throw new CodedException("No link " + id, 3);
		}
		return getBaseUrl(true) + id;
	}

	/**
	 * @return the owner of the quick-share folder of this name, as file details, or null
	 */
	public synchronized FileDetails lookup(String folderName) {
		for (PublicLinkObject link : links.values()) {
			// The first match in insertion order wins.
			if (link.getUploadFolder().getName().equals(folderName)) {
				FileDetails details = new FileDetails();
				details.setName(folderName);
				details.setLabel(link.getOwner());
				details.setOwner(link.getOwner());
				// Disabled or expired links are still returned, marked hidden.
				details.setHidden(link.isDisabled() || link.isExpired());
				return details;
			}
		}
		return null;
	}

	/** @return the backup copy of a file (its name plus the suffix) when there is one */
	public File findBackup(File file, String suffix) {
		File backup = new File(file.getPath() + suffix);
		// An empty suffix names the file itself, which is not counted as a backup.
		return backup.isFile() && !backup.equals(file) ? backup : null;
	}

	private PublicLinkObject newLink(String id, String owner) {
		PublicLinkObject link = new PublicLinkObject();
		// A random long in base 36, at most 13 characters.
		link.setId(id != null && id.length() > 0 ? id : Long.toString(Math.abs(random.nextLong()), 36));
		link.setOwner(owner);
		return link;
	}

	/**
	 * Every registration rewrites the whole store.
	 */
	private synchronized void register(PublicLinkObject link) {
		links.put(link.getId(), link);
		save();
	}

	// ------------------------------------------------------------------ store

	static File getStoreFile() {
		return new File(AppConfig.getInstance().getDataDir(), STORE_NAME);
	}

	/**
	 * A missing file means an empty store, not a failure.
	 */
	private synchronized void load() {
		File file = getStoreFile();
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, file + ": " + e.getMessage());
			// Later saves refuse to write, so a store that cannot be read is not replaced by a
			// partial one.
			loadFailed = true;
			return;
		}
		// Reads from index 0 upward and stops at the first missing index; entries after a gap are
		// ignored.
		for (int i = 0; p.getProperty("access." + i) != null; i++) {
			accessList.add(p.getProperty("access." + i));
		}
		for (int i = 0; p.getProperty("link." + i + ".id") != null; i++) {
			String k = "link." + i + ".";
			PublicLinkObject link = new PublicLinkObject();
			link.setId(p.getProperty(k + "id"));
			link.setOwner(p.getProperty(k + "owner", ""));
			link.setMountingPoint(p.getProperty(k + "mountingPoint", ""));
			link.setCurrentPath(p.getProperty(k + "currentPath", ""));
			String names = p.getProperty(k + "files", "");
			if (names.length() > 0) {
				// Names are kept newline-separated, as save joins them.
				link.getSelectedFileNames().addAll(Arrays.asList(names.split("\n")));
			}
			link.setZipFile(p.getProperty(k + "zipFile"));
			link.setUploadFolder(p.getProperty(k + "uploadFolder", ""));
			// A malformed number throws NumberFormatException, which leaves load and the
			// constructor.
			link.setExpiration(Long.parseLong(p.getProperty(k + "expiration", "0")));
			link.setPasswordHash(Integer.parseInt(p.getProperty(k + "passwordHash", "0")));
			link.setNotificationAddress(p.getProperty(k + "notificationAddress", ""));
			link.setEndUserName(p.getProperty(k + "endUserName", ""));
			link.setEndUserEmail(p.getProperty(k + "endUserEmail", ""));
			// A missing flag reads as false.
			link.setDisabled(Boolean.parseBoolean(p.getProperty(k + "disabled")));
			link.setOpenAccess(Boolean.parseBoolean(p.getProperty(k + "openAccess")));
			link.setDesktopClient(Boolean.parseBoolean(p.getProperty(k + "desktopClient")));
			link.setNotificationEnabled(Boolean.parseBoolean(p.getProperty(k + "notificationEnabled")));
			links.put(link.getId(), link);
		}
	}

	/** Writes links and access list to the store file. */
	public synchronized boolean save() {
		if (loadFailed) {
			PerfLog.log3(PerfLog.ERROR, this, getStoreFile() + ": could not be read, left unchanged");
			return false;
		}
		Properties p = new Properties();
		for (int i = 0; i < accessList.size(); i++) {
			p.setProperty("access." + i, accessList.get(i));
		}
		int i = 0;
		for (PublicLinkObject link : links.values()) {
			// Indices are renumbered from 0 on every save, so the gap that ends reading in load
			// never occurs between entries.
			String k = "link." + (i++) + ".";
			p.setProperty(k + "id", link.getId());
			p.setProperty(k + "owner", String.valueOf(link.getOwner()));
			p.setProperty(k + "mountingPoint", String.valueOf(link.getMountingPoint()));
			p.setProperty(k + "currentPath", String.valueOf(link.getCurrentPath()));
			p.setProperty(k + "files", String.join("\n", link.getSelectedFileNames()));
			if (link.getZipFile() != null) {
				p.setProperty(k + "zipFile", link.getZipFile().getPath());
			}
			p.setProperty(k + "uploadFolder", link.getUploadFolder().getPath());
			p.setProperty(k + "expiration", Long.toString(link.getExpiration()));
			p.setProperty(k + "passwordHash", Integer.toString(link.getPasswordHash()));
			p.setProperty(k + "notificationAddress", String.valueOf(link.getNotificationAddress()));
			p.setProperty(k + "endUserName", String.valueOf(link.getEndUserName()));
			p.setProperty(k + "endUserEmail", String.valueOf(link.getEndUserEmail()));
			p.setProperty(k + "disabled", Boolean.toString(link.isDisabled()));
			p.setProperty(k + "openAccess", Boolean.toString(link.isOpenAccess()));
			p.setProperty(k + "desktopClient", Boolean.toString(link.isDesktopClient()));
			p.setProperty(k + "notificationEnabled", Boolean.toString(link.isNotificationEnabled()));
		}
		File file = getStoreFile();
		// The result is ignored; a failure shows up as an IOException when the file is opened.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
			return true;
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, file + ": " + e.getMessage());
			return false;
		}
	}
}
