package com.velronia.wefmanager.archive;

import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.sradef.auth.AuthFilter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.resource.AccessMode;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Works on the shared folders (items) of the user logged in on a request: resolves a folder path to its
 * directory, answers the access checks, renames and copies files there, and gathers selected files into
 * a work folder that is then zipped for download.
 */
public class ArchiveBuilder {

	/** Where the zipped downloads are written; one file per session, named after the session id. */
	public static final String TEMP_FOLDER = new File(AppContext.getInstance().getTempDir(), "archives").getPath();

	/** Where the files of a download are gathered; one folder per session, named after the session id. */
	public static final String WORK_DIR = new File(AppContext.getInstance().getTempDir(), "archive-work").getPath();

	/** The folder of the index that keeps the upload comments. */
	public static File getIndexName() {
		return new File(AppConfig.getInstance().getDataDir(), "index");
	}

	/** The user's folder account: the one of the front controller's filter kept in the session. */
	private CacheFolder findAccount(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// The first AuthFilter found in the session is used. With none, the account is null and
		// every check below answers false.
		for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
			Object value = session.getAttribute(e.nextElement());
			if (value instanceof AuthFilter) {
				return ItemRegistry.getInstance().findFolder(((AuthFilter) value).getUserName());
			}
		}
		return null;
	}

	public boolean canAccessFolder(HttpServletRequest request, String basePath) {
		CacheFolder folder = findAccount(request);
		return folder != null && folder.hasPermission(basePath, AccessMode.READ);
	}

	/** The directory of the item the path starts with, or null when the user has no such item. */
	public File resolveBaseDir(HttpServletRequest request, String parentPath) {
		TrackedItem item = ItemRegistry.getInstance().find(parentPath, findAccount(request));
		return item == null ? null : new File(item.getRootPath());
	}

	/** True when the user may write into the folder of the path; mode 2 asks for write access. */
	public boolean isWritable(HttpServletRequest request, String parentPath, int mode) {
		CacheFolder folder = findAccount(request);
		// Any mode other than 2 checks read access only.
		return folder != null && folder.hasPermission(parentPath, mode == 2 ? AccessMode.WRITE : AccessMode.READ);
	}

	private File resolveDir(HttpServletRequest request, String parentPath, String remainder) throws ServiceException {
		File base = resolveBaseDir(request, parentPath);
		if (base == null) {
			throw new ServiceException("No folder " + parentPath, false);
		}
		File dir = new File(base, remainder == null ? "" : remainder);
		// Both paths are normalized so that ".." in remainder cannot leave base. Path.startsWith
		// compares whole names, so "/d/ab" does not start with "/d/a".
		if (!dir.toPath().toAbsolutePath().normalize().startsWith(base.toPath().toAbsolutePath().normalize())) {
			throw new ServiceException("Path is outside of its base folder", false);
		}
		return dir;
	}

	/**
	 * Copies a file of a shared folder into the user's own folder.
	 * @return an empty text when copied, else the reason
	 */
	public String uploadItem(HttpServletRequest request, String parentPath, String remainder, String name) throws ServiceException {
		// getName keeps only the last part of the name, so "../x/a.txt" becomes "a.txt".
		File source = new File(resolveDir(request, parentPath, remainder), new File(name).getName());
		CacheFolder folder = findAccount(request);
		File home = folder == null ? null : folder.getDirFile();
		if (home == null || !source.isFile()) {
			return "Cannot upload " + name;
		}
		try {
			FileUtils2.copyFile(source, new File(home, source.getName()));
			return "";
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), false);
		}
	}

	/**
	 * Renames the files of a folder: one file gets the new name, several are moved into the new folder.
	 * @return null when done, else the reason
	 */
	public String moveItem(HttpServletRequest request, String parentPath, String remainder, String newName, String[] files) throws ServiceException {
		File dir = resolveDir(request, parentPath, remainder);
		File target = new File(dir, new File(newName).getName());
		// Only a single rename refuses an existing target. With several files the target is a
		// folder, which may already exist, and the files move into it.
		if (target.exists() && files.length == 1) {
			return target.getName() + " exists";
		}
		for (String name : files) {
			File source = new File(dir, new File(name).getName());
			File dest = files.length == 1 ? target : new File(target, source.getName());
			// For several files this creates the target folder. For one file the parent is dir
			// itself.
			dest.getParentFile().mkdirs();
			// Stops at the first failed rename. Files renamed before it stay where they were
			// moved.
			if (!source.renameTo(dest)) {
				return "Cannot rename " + source.getName();
			}
		}
		return null;
	}

	/**
	 * Copies the named files of a folder into this session's work folder, to be zipped for download.
	 * @return the work folder
	 */
	public File buildArchive(HttpServletRequest request, String mountPoint, File folder, String[] names, String owner)
			throws com.velronia.errors.ServiceException {
		// The timestamp keeps repeated downloads in one session in separate folders.
		File work = new File(WORK_DIR, request.getSession().getId() + "-" + System.currentTimeMillis());
		work.mkdirs();
		try {
			for (String name : names) {
				File source = new File(folder, new File(name).getName());
				// Names that are neither a file nor a folder are skipped without an error.
				if (source.isDirectory()) {
					org.apache.commons.io.FileUtils.copyDirectory(source, new File(work, source.getName()));
				} else if (source.isFile()) {
					FileUtils2.copyFile(source, new File(work, source.getName()));
				}
			}
		} catch (IOException e) {
			throw new com.velronia.errors.ServiceException(e.getMessage());
		}
		return work;
	}

	/** The names of the files below a folder, one a line, down to the given depth. */
	public String build(File path, int depth) {
		StringBuilder sb = new StringBuilder();
		File[] files = path.listFiles();
		// listFiles gives null when path is not a directory or cannot be read.
		if (files == null) {
			return "";
		}
		// Sorted so the listing comes out in a stable order.
		java.util.Arrays.sort(files);
		for (File f : files) {
			sb.append(f.getName()).append(f.isDirectory() ? "/" : "").append("\r\n");
			// Depth 1 lists only this folder. With depth 2, a folder "a" holding "b.txt" gives
			// "a/" and then "a/b.txt".
			if (f.isDirectory() && depth > 1) {
				for (String line : build(f, depth - 1).split("\r\n")) {
					// Skips the empty text an empty subfolder yields, so no bare "a/" line is
					// added twice.
					if (line.length() > 0) {
						sb.append(f.getName()).append('/').append(line).append("\r\n");
					}
				}
			}
		}
		return sb.toString();
	}
}
