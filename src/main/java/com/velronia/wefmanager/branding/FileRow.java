/*
 * Adapts a RecycleItem for a recycle bin view by formatting its deletion time, its sizes and its
 * path relative to where it came from. The base for that path comes from ItemRegistry. It is a
 * registered folder looked up by the item's name when the item has no parent path, and otherwise a
 * tracked item looked up by its parent path.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.recyclebin.RecycleItem;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.StringDecoder;

public class FileRow {

	private RecycleItem source;

	public FileRow(RecycleItem item) {
		this.source = item;
	}

	public String getRelativePath() {
		Path parent;
		// An empty parent path selects the folder lookup and any other value selects the tracked
		// item lookup. If either lookup returns null, the method ends early with a fixed decoded
		// string.
		if (source.getParentPath().equals("")) {
			CacheFolder Folder;
			if ((Folder = ItemRegistry.getInstance().findFolder(source.getName())) == null) {
				return StringDecoder.decode("");
			}
			parent = Paths.get(Folder.getDir());
		} else {
			TrackedItem entry;
			if ((entry = ItemRegistry.getInstance().findItem(source.getParentPath())) == null) {
				return StringDecoder.decode("");
			}
			parent = Paths.get(entry.getRootPath());
		}
		String fullPath = source.getPath();
		// For folders the path is rebuilt from the parent directory of the stored path plus the
		// folder name, so the result ends in the folder name rather than the last segment of the
		// stored path.
		if (source.isFolder()) {
			File src = new File(fullPath);
			File dir = src.getParentFile();
			fullPath = dir.getAbsolutePath() + FileUtils2.SEPARATOR + source.getFolderName();
		}
		// For example, base /data/share and full path /data/share/docs/x.txt relativize to
		// docs/x.txt.
		return parent.relativize(Paths.get(fullPath)).toString();
	}

	public String getDisplayTime() {
		return FileUtils2.formatTime(source.getDeletedTime());
	}

	public String getDisplayName() {
		return source.buildKey();
	}

	public String getSizeText() {
		// The second size is read from the file at the recycle path, and File.length reports 0 if
		// that file does not exist.
		File file = new File(source.getRecyclePath());
		long fileSize = file.length();
		return FileUtils2.formatSize(source.getOriginalSize()) + StringDecoder.decode("") + FileUtils2.formatSize(fileSize);
	}

	public boolean isDirectory() {
		return source.isFolder();
	}

	public String getKind() {
		return source.getName();
	}

}
