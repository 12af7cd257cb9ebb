package com.velronia.wefmanager.catalog;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * The registry of the user folders ({@link CacheFolder}, each with its {@link StatusFlags} entries) and of the
 * shared items ({@link TrackedItem}). Kept in an XML file in the data directory, as {@link UserFlagsStore} keeps its flags.
 */
public class ItemRegistry
{
	/** Label of the reserved account; its value is one of the code's hidden strings. */
	public static final String RESERVED_LABEL = StringDecoder.decode("");

	/**
	 * createUserFolder and getFreeSpace both work from this file's directory.
	 */
	private static final String FILE_NAME = "ItemRegistry.xml";

	private static ItemRegistry instance = null;

	private final File file;
	private List<CacheFolder> folders = new ArrayList<CacheFolder>();
	private List<TrackedItem> items = new ArrayList<TrackedItem>();
	private String currentName = "";
	private boolean readFailed = false;

	/**
	 * Loads at once. A failed read leaves both lists empty and makes save refuse, so the unread
	 * file is not overwritten.
	 */
	ItemRegistry(File file)
	{
		this.file = file;
		reload();
	}

	public static synchronized ItemRegistry getInstance()
	{
		if (instance == null)
		{
			// The first call fixes the file; a later change of the data directory does not move
			// it.
			instance = new ItemRegistry(new File(AppConfig.getInstance().getDataDir(), FILE_NAME));
		}
		return instance;
	}

	/**
	 * Both are the same shared registry as getInstance.
	 */
	public static ItemRegistry getRegistry() { return getInstance(); }
	public static ItemRegistry getCatalog() { return getInstance(); }

	// ############################################################# Folders (user accounts)

	public List<CacheFolder> getFolders() { return folders; }

	public synchronized CacheFolder findFolder(String name)
	{
		// Names match ignoring case, so "Ann" and "ann" are one folder; the first in list order
		// wins.
		if (name == null) { return null; }
		for (CacheFolder cf : folders)
		{
			if (name.equalsIgnoreCase(cf.getName())) { return cf; }
		}
		return null;
	}

	/**
	 * All of these find by name only, not by label.
	 */
	public CacheFolder getFolder(String name) { return findFolder(name); }
	public CacheFolder getUser(String name) { return findFolder(name); }
	public CacheFolder getCacheFolder(String name) { return findFolder(name); }
	public CacheFolder findByUser(String name) { return findFolder(name); }
	public CacheFolder findByOwner(String name) { return findFolder(name); }
	public CacheFolder findSession(String name) { return findFolder(name); }

	/**
	 * Adds a user folder. Returns its index, or -1 when a folder of that name exists already.
	 */
	public synchronized int addEntry(String label, String name, String alias, String stamp, String unused, String mail,
			int kind, String dir, String setting, boolean shared, boolean pinned, int order)
	{
		// A null or taken name (case ignored) adds nothing. unused, mail and setting are not
		// stored, and nothing is saved here; the caller saves.
		if (name == null || findFolder(name) != null) { return -1; }
		CacheFolder cf = new CacheFolder();
		cf.setName(name);
		cf.setLabel(label);
		cf.setAlias(alias);
		cf.setStamp(stamp);
		cf.setKind(kind);
		cf.setDir(dir);
		cf.setShared(shared);
		cf.setPinned(pinned);
		cf.setOrder(order);
		cf.setEnabled(true);
		folders.add(cf);
		// An index into getFolders(), valid until a folder is removed or the registry reloaded.
		return folders.size() - 1;
	}

	public int addItem(String label, String name, String alias, String stamp, String unused, String mail,
			int kind, String dir, String setting, boolean shared, boolean pinned, int order)
	{
		return addEntry(label, name, alias, stamp, unused, mail, kind, dir, setting, shared, pinned, order);
	}

	/**
	 * Here mail comes after dir, unlike addEntry, and setting is always null.
	 */
	public int addUser(String label, String name, String alias, String stamp, String unused, int kind,
			String dir, String mail, boolean shared, boolean pinned, int order)
	{
		return addEntry(label, name, alias, stamp, unused, mail, kind, dir, null, shared, pinned, order);
	}

	/**
	 * Saves a folder from the entry form: the folder under the old label takes the new label and settings, or a
	 * new one is added. The password is the user manager's; the key names the entry in the form only.
	 */
	public synchronized void saveFolderWithFilter(String key, String oldLabel, String newLabel, String password, String unused,
			String filter, int kind, String mail, String dir, boolean shared, boolean pinned, int order)
	{
		// Looked up by name, not label. The key and password are not used here.
		CacheFolder cf = findFolder(oldLabel);
		if (cf == null)
		{
			// A new folder gets an empty stamp and mail as its alias. If newLabel is taken,
			// nothing is added and the save still runs.
			addEntry(newLabel, newLabel, mail, "", unused, mail, kind, dir, filter, shared, pinned, order);
		}
		else
		{
			// Name and label both become newLabel, with no check against other folders; with a
			// duplicate name, findFolder returns the first.
			cf.setName(newLabel);
			cf.setLabel(newLabel);
			cf.setAlias(mail);
			cf.setKind(kind);
			cf.setDir(dir);
			cf.setShared(shared);
			cf.setPinned(pinned);
			cf.setOrder(order);
		}
		// The result of save is dropped.
		save();
	}

	public void saveFolder(String key, String oldLabel, String newLabel, String password, String unused, int kind, String mail,
			String dir, boolean shared, boolean pinned, int order)
	{
		saveFolderWithFilter(key, oldLabel, newLabel, password, unused, null, kind, mail, dir, shared, pinned, order);
	}

	/** Creates the home directory of a user below the data directory and returns its path. */
	public String createUserFolder(String user, boolean create)
	{
		// With create false only the path is computed.
		File dir = new File(file.getParentFile(), user);
		if (create) { dir.mkdirs(); }
		return dir.getAbsolutePath();
	}

	/** Adds the reserved folder, the one entry a registry starts with, and saves. */
	public void addDefaults()
	{
		// The folder's name keeps the label as it is, while its directory uses the trimmed label.
		// If the folder exists, nothing is added but the file is saved again.
		addEntry(RESERVED_LABEL, RESERVED_LABEL, null, null, null, null, CacheFolder.KIND_DEFAULT, createUserFolder(RESERVED_LABEL.trim(), false), null, false, true, 0);
		save();
	}

	public synchronized boolean removeFolder(String name, boolean save)
	{
		CacheFolder cf = findFolder(name);
		if (cf == null) { return false; }
		folders.remove(cf);
		// With save false the folder is gone only in memory until the next save.
		return save ? save() : true;
	}

	/** True when the licence allows no more user folders. */
	public boolean isLimitReached()
	{
		// Reaching the limit already counts: with a limit of 5 and 5 folders, this is true. The
		// reserved folder counts too.
		return folders.size() >= LicenseLimits.getInstance().getUserLimit();
	}

	public boolean isFull() { return isLimitReached(); }
	/** The registrable domain of an address (the part after the '@') or host name, lowered when asked. */
	public String getBaseDomain(String address, boolean lowerCase)
	{
		if (address == null) { return ""; }
		String host = address.substring(address.lastIndexOf('@') + 1);
		String domain = com.velronia.tld.PublicSuffixList.getInstance().getDomain(host);
		// When the suffix list gives null or empty, the host itself is returned.
		if (domain == null || domain.isEmpty()) { domain = host; }
		return lowerCase ? domain.toLowerCase() : domain;
	}

	/** The address of a new folder: its label at the mail domain the entry form's setting names (the key the caller checks). */
	public String generateAddress(String label, boolean lowerCase)
	{
		// The setting is read and trimmed on every call; the label is used as it is.
		String address = label + "@" + SettingsStore.getInstance().getString("").trim();
		return lowerCase ? address.toLowerCase() : address;
	}

	/** New logins are refused while the licensed number of folders is reached. */
	public boolean isBlocked() { return isLimitReached(); }

	/** The folder of the user (an e-mail address), made with the address as its name, label and alias if missing. */
	public CacheFolder createItem(String address)
	{
		// The address is name, label and alias, ordered last. An existing folder is returned
		// unchanged. No limit check, and nothing is saved.
		addEntry(address, address, address, "", "", address, CacheFolder.KIND_DEFAULT, "", "", false, false, folders.size());
		return findFolder(address);
	}

	/** Drops the entries of each folder that point to no item; returns how many were dropped. */
	public synchronized int repairEntries()
	{
		int count = 0;
		for (CacheFolder cf : folders)
		{
			// Walks backwards so that removing index i leaves the indexes still to visit
			// unchanged.
			for (int i = cf.getEntries().size() - 1; i >= 0; i--)
			{
				// An entry is dropped when no item has its key as label or name (case ignored).
				// Nothing is saved.
				if (getItem(cf.getEntries().get(i).getKey()) == null)
				{
					cf.getEntries().remove(i);
					count++;
				}
			}
		}
		return count;
	}

	// ############################################################# Items (shared folders)

	public List<TrackedItem> getItems() { return items; }
	public List<TrackedItem> getTrackedItems() { return items; }
	public List<TrackedItem> getAllLinks() { return items; }
	public List<TrackedItem> getFiles() { return items; }

	/** The public link (item) that the mounting point names, if the user's folder has an entry for it. */
	public TrackedItem getPublicLink(String mountingPoint, CacheFolder user) { return find(mountingPoint, user); }
	/**
	 * Both forward to getItem; the request is not used.
	 */
	public TrackedItem getLinkByMountingPoint(String mountingPoint) { return getItem(mountingPoint); }
	public TrackedItem getPublicLinkForRequest(String mountingPoint, javax.servlet.http.HttpServletRequest request) { return getItem(mountingPoint); }
	public TrackedItem findItem(String key, javax.servlet.http.HttpServletRequest request) { return getItem(key); }

	public List<TrackedItem> getTopLevelItems()
	{
		List<TrackedItem> list = new ArrayList<TrackedItem>();
		for (TrackedItem ti : items)
		{
			// Only enabled items, in registry order, in a new list, so changing the list does not
			// change the registry.
			if (ti.isEnabled()) { list.add(ti); }
		}
		return list;
	}

	/** The item of that label (or name), or null. */
	public synchronized TrackedItem getItem(String key)
	{
		if (key == null) { return null; }
		for (TrackedItem ti : items)
		{
			// Matches the effective label or the name, ignoring case; the first item in list order
			// wins.
			if (key.equalsIgnoreCase(ti.getEffectiveLabel()) || key.equalsIgnoreCase(ti.getName())) { return ti; }
		}
		return null;
	}

	public TrackedItem findItem(String key) { return getItem(key); }
	public TrackedItem getTrackedItem(String key) { return getItem(key); }
	public TrackedItem findItemByKey(String key) { return getItem(key); }
	public boolean containsItem(String key) { return getItem(key) != null; }
	public int indexOf(String key) { return items.indexOf(getItem(key)); }

	/**
	 * The item that the first element of the path names, if the folder (when given) has an entry for it.
	 */
	public TrackedItem find(String path, CacheFolder folder)
	{
		if (path == null) { return null; }
		// Only the first path element names the item: "\\Docs\\a.txt" and "//Docs/a.txt" both give
		// "Docs".
		String key = path.replace('\\', '/');
		while (key.startsWith("/")) { key = key.substring(1); }
		int i = key.indexOf('/');
		if (i >= 0) { key = key.substring(0, i); }
		TrackedItem ti = getItem(key);
		// Without a folder the item is returned unchecked. With one, the folder needs an entry
		// keyed by the item's effective label; a key matching only the name does not count.
		if (ti == null || folder == null) { return ti; }
		for (StatusFlags sf : folder.getEntries())
		{
			if (ti.getEffectiveLabel().equalsIgnoreCase(sf.getKey())) { return ti; }
		}
		return null;
	}

	public TrackedItem findItem(String path, CacheFolder folder) { return find(path, folder); }
	public TrackedItem findEntry(String path, CacheFolder folder) { return find(path, folder); }
	/**
	 * An unknown folder name gives a null folder, which skips the entry check.
	 */
	public TrackedItem findItem(String path, String folderName) { return find(path, findFolder(folderName)); }

	public synchronized void addFolder(String name, String rootPath, boolean enabled, boolean included, boolean watched, boolean active)
	{
		// No check for an existing name or label, and nothing is saved; getItem finds the earlier
		// item first.
		items.add(new TrackedItem(name, rootPath, enabled, included, watched, active));
	}

	public void addItem(String name, String rootPath, boolean enabled, boolean included, boolean watched, boolean active)
	{
		addFolder(name, rootPath, enabled, included, watched, active);
	}

	public synchronized void remove(String key)
	{
		TrackedItem ti = getItem(key);
		// Folder entries that point to it stay until repairEntries. Nothing is saved.
		if (ti != null) { items.remove(ti); }
	}

	/** Makes the item current; with scan, its size is measured in the background. */
	public void openItem(String key, boolean scan)
	{
		TrackedItem ti = getItem(key);
		if (ti == null) { return; }
		// Keeps the effective label, not the key given.
		currentName = ti.getEffectiveLabel();
		if (scan) { ti.scheduleScan(true); }
	}

	public String getCurrentName() { return currentName; }

	/** True when the item the path starts with is watched (its uploads are scanned). */
	public boolean isScannable(String path, String user)
	{
		// An unknown user gives no folder, so the entry check is skipped.
		TrackedItem ti = find(path, findFolder(user));
		return ti != null && ti.isWatched();
	}

	/**
	 * Folders, then items: 3 folders and 7 items give "3/7".
	 */
	public String getSummary() { return folders.size() + "/" + items.size(); }

	/** Free space of the disk that holds the registry. */
	public long getFreeSpace() { return file.getAbsoluteFile().getParentFile().getUsableSpace(); }

	// ############################################################# Persistence

	public synchronized void reload()
	{
		// Parses into fresh lists and swaps them in only after the whole file is read, so a failed
		// read keeps the lists held before.
		List<CacheFolder> loadedFolders = new ArrayList<CacheFolder>();
		List<TrackedItem> loadedItems = new ArrayList<TrackedItem>();
		readFailed = false;
		// A missing file is an empty registry, not a failure, so the next save may create it.
		if (!file.exists()) { folders = loadedFolders; items = loadedItems; return; }
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList nl = doc.getElementsByTagName("Item");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				TrackedItem ti = new TrackedItem(e.getAttribute("name"), e.getAttribute("rootPath"), bool(e, "enabled"),
						bool(e, "included"), bool(e, "watched"), bool(e, "active"));
				// The label is written only when set, so a missing attribute leaves TrackedItem's
				// own label.
				if (e.hasAttribute("label")) { ti.setLabel(e.getAttribute("label")); }
				// A missing or non-numeric created, kind, order, retention or flags attribute
				// throws here and fails the whole read.
				ti.setCreatedTime(Long.parseLong(e.getAttribute("created")));
				ti.loadFromString(e.getTextContent());
				loadedItems.add(ti);
			}
			nl = doc.getElementsByTagName("Folder");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				CacheFolder cf = new CacheFolder();
				cf.setName(e.getAttribute("name"));
				cf.setLabel(e.getAttribute("label"));
				cf.setAlias(e.getAttribute("alias"));
				cf.setStamp(e.getAttribute("stamp"));
				cf.setDir(e.getAttribute("dir"));
				cf.setKind(Integer.parseInt(e.getAttribute("kind")));
				cf.setOrder(Integer.parseInt(e.getAttribute("order")));
				cf.setRetentionDays(Integer.parseInt(e.getAttribute("retention")));
				cf.setEnabled(bool(e, "enabled"));
				cf.setShared(bool(e, "shared"));
				cf.setPinned(bool(e, "pinned"));
				// This finds Entry elements at any depth below the folder, not only direct
				// children.
				NodeList el = e.getElementsByTagName("Entry");
				for (int j = 0; j < el.getLength(); j++)
				{
					Element x = (Element) el.item(j);
					StatusFlags sf = new StatusFlags();
					sf.setKey(x.getAttribute("key"));
					// Each entry takes its folder's name.
					sf.setName(cf.getName());
					sf.setFlags(Integer.parseInt(x.getAttribute("flags")));
					sf.setPinned(bool(x, "pinned"));
					cf.getEntries().add(sf);
				}
				loadedFolders.add(cf);
			}
			folders = loadedFolders;
			items = loadedItems;
		}
		catch (Exception ex)
		{
			// From here on save refuses to write, until a reload succeeds.
			readFailed = true;
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ex);
		}
	}

	public void refresh(boolean scan)
	{
		reload();
		if (scan)
		{
			// Scans the items as they stand after the reload, which are the earlier ones if the
			// read failed.
			for (TrackedItem ti : items) { ti.scheduleScan(true); }
		}
	}

	public synchronized boolean save()
	{
		// Returns false without logging.
		if (readFailed) { return false; }
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Registry");
			doc.appendChild(root);
			for (TrackedItem ti : items)
			{
				Element e = child(root, "Item");
				e.setAttribute("name", ti.getName());
				if (ti.getLabel() != null) { e.setAttribute("label", ti.getLabel()); }
				e.setAttribute("rootPath", ti.getRootPath());
				e.setAttribute("enabled", "" + ti.isEnabled());
				e.setAttribute("included", "" + ti.isIncluded());
				e.setAttribute("watched", "" + ti.isWatched());
				e.setAttribute("active", "" + ti.isActive());
				e.setAttribute("created", "" + ti.getCreatedTime());
				e.setTextContent(ti.serialize());
			}
			for (CacheFolder cf : folders)
			{
				Element e = child(root, "Folder");
				e.setAttribute("name", cf.getName());
				// Null strings are written as empty and so read back as empty, not null.
				e.setAttribute("label", str(cf.getLabel()));
				e.setAttribute("alias", str(cf.getAlias()));
				e.setAttribute("stamp", str(cf.getStamp()));
				e.setAttribute("dir", str(cf.getDir()));
				e.setAttribute("kind", "" + cf.getKind());
				e.setAttribute("order", "" + cf.getOrder());
				e.setAttribute("retention", "" + cf.getRetentionDays());
				e.setAttribute("enabled", "" + cf.isEnabled());
				e.setAttribute("shared", "" + cf.isShared());
				e.setAttribute("pinned", "" + cf.isPinned());
				for (StatusFlags sf : cf.getEntries())
				{
					Element x = child(e, "Entry");
					x.setAttribute("key", sf.getKey());
					x.setAttribute("flags", "" + sf.getFlags());
					x.setAttribute("pinned", "" + sf.isPinned());
				}
			}
			// The directory may not exist yet on the first save.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		}
		catch (Exception ex)
		{
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ex);
			return false;
		}
	}

	private static Element child(Element parent, String tag)
	{
		Element e = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(e);
		return e;
	}

	/**
	 * A missing attribute reads as "" and so as false; only "true", in any case, is true.
	 */
	private static boolean bool(Element e, String attr) { return Boolean.parseBoolean(e.getAttribute(attr)); }

	private static String str(String s) { return s == null ? "" : s; }
}
