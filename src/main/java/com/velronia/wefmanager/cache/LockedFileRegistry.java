package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.AppConfig;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.errors.ServiceException;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class deals with a collection of LockedFileEntries
 */
public class LockedFileRegistry extends XmlReader {

	/**
	 * Hash table containing locked files by physical path
	 */
	Map<File, LockedFileEntry> lockedFiles = new Hashtable<File, LockedFileEntry>();

	private static final String entriesKey = "LockedFileEntries";
	private static final String lockedFileKey = "lockedFile";
	private static final String lockedAtKey = "lockedAt";
	private static final String lockedByKey = "lockedBy";
	private static final String expiresOnKey = "expiresOn";
	private static final String mountingPointKey = "mountingPoint";
	private static final String pathKey = "path";

	private static LockedFileRegistry instance = null;

	/**
	 * @return the lockedFileRegistry
	 */
	public static LockedFileRegistry getInstance() {
		if (instance == null)
			instance = new LockedFileRegistry();

		return instance;
	}

	/**
	 * @return the number of locked file entries
	 */
	public int entryCount() {
		return lockedFiles.size();
	}

	/**
	 * Writes the active, non-expired entries to the store file
	 * 
	 * @return true if the document was written
	 */
	public boolean save() {

		document = super.createDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		Node entriesTag = document.createElement(entriesKey);

		// -----------------------------------------------------------------------------------------------------------
		// <lockedFile>
		//	  <lockedAt></lockedAt>
		//	  <lockedBy></lockedBy>
		//	  <expiresOn></expiresOn>
		//	  <mountingPoint></mountingPoint>
		//	  <path></path>
		// </lockedFile>
		// -----------------------------------------------------------------------------------------------------------
		LockedFileEntry lfe;
		Element entry;
		for (Iterator<LockedFileEntry> iterator = lockedFiles.values().iterator(); iterator.hasNext();) {
			lfe = iterator.next();
			if (!lfe.isActive()) {
				// Ignore
			} else if (lfe.isExpired()) {
				// Ignore
			} else {
				entry = document.createElement(lockedFileKey);
				putValue(entry, lockedAtKey, new StringBuilder().append(lfe.getLockedAt()).toString());
				putValue(entry, lockedByKey, lfe.getLockedBy());
				putValue(entry, expiresOnKey, new StringBuilder().append(lfe.getExpiresOn()).toString());
				putValue(entry, mountingPointKey, lfe.getMountingPoint());
				putValue(entry, pathKey, lfe.getPath());
				entriesTag.appendChild(entry);
			}
		}
		root.appendChild(entriesTag);

		document.appendChild(root);
		File storeFile = getStoreFile();

		return writeDocument(storeFile);
	}

	/**
	 * Reads the entries from the store file
	 */
	private void load() {
		File storeFile = getStoreFile();
		if (!storeFile.exists()) {
			// Nothing to load from
			return;
		} else if (!isReadable(storeFile)) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + storeFile + StringDecoder.decode(""));
			return;
		}

		Node root;

		// Find the entries tag
		root = findNode(entriesKey, 2);
		if (root != null) {
			NodeList cList = root.getChildNodes();
			Node eNode;

			LockedFileEntry lfe;
			File file;
			for (int i = 0; i < cList.getLength(); i++) {
				eNode = cList.item(i);
				if (eNode.getNodeType() == Node.ELEMENT_NODE) {
					// ---------------------------------------------------
					// <lockedFile> ... </lockedFile>
					// ---------------------------------------------------
					lfe = new LockedFileEntry();
					lfe.setLockedAt(readLong(eNode, lockedAtKey, 0));
					lfe.setLockedBy(readString(eNode, lockedByKey));
					lfe.setExpiresOn(readLong(eNode, expiresOnKey, 0));
					lfe.setMountingPoint(readString(eNode, mountingPointKey));
					lfe.setPath(readString(eNode, pathKey));
					file = lfe.getFile();
					// Save it only if things are all there (that is, file is non null)
					if (lfe.isActive() && (file != null))
						lockedFiles.put(file, lfe);
				}
			}
		} else {
			// Empty file
		}
	}

	/**
	 * Loads the entries from the store file
	 */
	private LockedFileRegistry() {
		load();
	}

	/**
	 * Forces re-load from the file
	 */
	public void reload() {
		lockedFiles.clear();
		load();
	}

	/**
	 * Returns the locked file entry
	 */
	public LockedFileEntry getEntry(File file) {
		if (file == null)
			return null;
		else
			return lockedFiles.get(file);
	}

	/**
	 * @return the file the entries are stored in
	 */
	private File getStoreFile() {
		return new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
	}

	/**
	 * Unlocks the file
	 * 
	 * @return true if the lock was removed, false otherwise
	 */
	public boolean unlock(String target, String uri, String user) {
		LockedFileEntry lfe = new LockedFileEntry(target, uri);
		lfe.setLockedBy(user);
		File file = lfe.getFile();

		if (file == null) {
			return false;
		}
		LockedFileEntry entry = lockedFiles.get(file);
		if (entry == null) {
			return false;
		} else if (user == null) {
			// Remove file lock without checking user
			lockedFiles.remove(file);
			return true;
		} else {
			if (entry.getLockedBy().equalsIgnoreCase(user)) {
				lockedFiles.remove(file);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * @return true if the entry was stored, false otherwise
	 */
	public boolean lockFile(File file, LockedFileEntry entry) throws ServiceException {
		if (file == null)
			throw new ServiceException(StringDecoder.decode(""));

		String lockedBy = null;
		CacheFolder cfu2 = null;
		LockedFileEntry entry2 = getEntry(file);
		if (entry2 != null) {
			// Is the current lock owner still known
			cfu2 = ItemRegistry.getInstance().findByOwner(entry2.getLockedBy());
			if (cfu2 != null) {
				lockedBy = cfu2.getLabel();
				throw new ServiceException(StringDecoder.decode("") + lockedBy);
			} else {
				// Owner not found; drop the old lock
				unlock(entry.getMountingPoint(), entry.getPath(), null);
			}
		}

		if (entry.isActive()) {
			lockedFiles.put(file, entry);
			return true;
		} else {
			return false;
		}
	}

}
