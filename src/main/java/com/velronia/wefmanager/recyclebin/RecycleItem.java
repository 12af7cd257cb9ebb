/*
 * Represents one recycle bin entry, built either from a live file or folder about to be deleted or
 * from a stored recycle file whose headers give the original path, name, parent, folder flag and
 * size. moveToRecycleBin writes the item through FileHeaderStore into the bin directory and
 * records recyclePath and the stored size; restore and restoreFile read the headers back and, for
 * folders, extract an archive into a recreated directory. Equality and hashing come from buildKey,
 * while natural ordering uses only the deletion time. The full path and folder name headers are
 * read as ByteCodec-encoded UTF-8 text.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.errors.CodedException;
import com.velronia.filecache.FileHeaderStore;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RecycleItem implements Serializable, Comparable <RecycleItem>
{
	private static final long serialVersionUID = 6237076506916922209L;
	
	/**
	 * Header keys shared by the writer (moveToRecycleBin) and the readers (the recycle-file
	 * constructor and restoreFile), so both sides must use these constants.
	 */
	static final String IS_FOLDER_KEY = "X-IsFolder";	
	static final String PARENT_KEY 	= "";

	// This is either the file name or the folder name, depends on nature of deleted item
	static final String NAME_KEY 	= "";

	// In the case of a folder object, this tells what the original folder name was
	static final String FOLDER_NAME_KEY = "X-FolderName";
	public static final String TRUE_VALUE = "";

	
	/**
	 * Length of the stored file, set only by moveToRecycleBin or the recycle-file constructor, so
	 * it stays 0 on a freshly built item until it is moved.
	 */
	protected long size;				// Size of item in the recycle bin
	/**
	 * Taken from File.length at construction, or read from the X-OriginalSize header with -1
	 * passed as the fallback.
	 */
	protected long originalSize;		// Size before deletion. Useful when viewing a recycle bin
	protected boolean folder;
	
	// Path where the file exists in recycle bin
	protected String recyclePath;

	// Path of the original item (before it was deleted)
	protected String path;
	protected String name;
	protected String parentPath;
	/**
	 * Milliseconds since the epoch; drives buildKey, compareTo and isExpired.
	 */
	protected long deletedTime;
	protected String folderName;

	/**
	 * Used in initializing an item being deleted
	 */
	public RecycleItem (File itemRef, String fileName, String parent, boolean folder, String folderName) {
		// The path is made absolute so buildKey and the bin path derived in moveToRecycleBin do
		// not depend on the working directory.
		this.path = itemRef.getAbsolutePath();
		this.name = fileName;
		this.folder = folder;
		this.parentPath = parent;
		// Measured now, before deletion; File.length returns 0 for a missing file.
		originalSize = itemRef.length();
		// folderName is kept only for folders and stays null otherwise; moveToRecycleBin encodes
		// it only when folder is true.
		if (folder)
			this.folderName = folderName;
		// The deletion time is fixed here and handed to the store in moveToRecycleBin, so the key
		// stays the same before and after the move.
		deletedTime = System.currentTimeMillis();
	}

	/**
	 * Encodes the UTF-8 bytes with ByteCodec; decodeText reverses it.
	 */
	protected String encodeText (String str) {
		return new String (ByteCodec.encode(str.getBytes (StandardCharsets.UTF_8)));
	}	

	public String getPath() {
		return path;
	}

	public String getParentPath () {
		return parentPath;
	}

	/**
	 * Joins the deletion time with the hash codes of the stored parent path, the original file's
	 * parent directory and its name. Two deletions of the same file a millisecond apart give
	 * different keys, but matching timestamps with colliding hash codes would give equal keys.
	 */
	public String buildKey () {
		File f =new File (path);
		int cs2 = f.getName().hashCode();
		// A path with no parent directory contributes 0 instead of throwing.
		int cs3 = f.getParentFile() == null ? 0 : f.getParentFile().getAbsolutePath().hashCode();
		int cs4 = parentPath == null ? 0 : parentPath.hashCode();
		// deletedTime is used to ensure that we do not return duplicate entries. A key such as deletedTime/originalParent/originalName
		// will be unique among the listed recycle bin.
		return deletedTime + unnamed.A.F("") + cs4 + unnamed.A.F("") + cs3 + unnamed.A.F("") + cs2;
	}

	/**
	 * Permanently removes the stored file and returns File.delete's result, false if nothing is
	 * there; recyclePath must already be set, since new File(null) throws NullPointerException.
	 */
	public boolean deleteRecycled() {
		File f = new File (recyclePath);
		PerfLog.log3 (PerfLog.INFO, this, unnamed.A.F("") + recyclePath + unnamed.A.F(""));
		return f.delete ();
	}

	public String getName () {
		return name;
	}

	/**
	 * hashCode and equals both derive from buildKey, which keeps them consistent when items sit in
	 * sets or maps.
	 */
	@Override
	public int hashCode() {
		return buildKey().hashCode ();
	}

	/**
	 * Compares deletion times only, so two different items deleted in the same millisecond compare
	 * as 0 even when equals is false.
	 */
	@Override
	public int compareTo (RecycleItem o) {
		return Long.compare (deletedTime, o.deletedTime);
	}

	@Override
	public boolean equals (Object obj) {
		if (obj instanceof RecycleItem)
			return buildKey().equals (((RecycleItem)obj).buildKey());

		return false;
	}

	public long getOriginalSize() {
		return originalSize;
	}
	
	public boolean isFolder() {
		return folder;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getRecyclePath () {
		return recyclePath;
	}
	
	public long getDeletedTime () {
		return deletedTime;
	}

	/**
	 * Retention comes from recycleBinRetentionDays, default 7; daysBack is a long, so the product
	 * is computed in long arithmetic. With 7 the cutoff is now minus 604,800,000 ms: an item
	 * deleted 8 days ago is older and expires, one deleted 2 days ago does not.
	 */
	public boolean isExpired () {
		long daysBack = SettingsStore.getInstance().getInt ("recycleBinRetentionDays", 7);
		if (deletedTime < System.currentTimeMillis() - (daysBack * 24L * 60 * 60 *1000))
			  return true;
		return false;
	}

	/**
	 * Missing preconditions (no recycle path, or no file at it) come back as failure results with
	 * messages rather than exceptions; only then is the work delegated to restoreFile.
	 */
	public OperationResult restore () {
		if (recyclePath == null || recyclePath.isEmpty()) {
			PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F(""));
			return new OperationResult (unnamed.A.F(""));
		}

		File file = new File (recyclePath);
		if (!file.exists()) {
			return new OperationResult (unnamed.A.F("") + recyclePath + unnamed.A.F(""));
		}

		return restoreFile(file);
	}

	/**
	 * Inverse of encodeText; a null header value throws NullPointerException from toCharArray.
	 */
	protected String decodeText (String str) {
		return new String (ByteCodec.decode(str.toCharArray()), StandardCharsets.UTF_8);
	}
	
	/**
	 * Rebuilds an item from a stored recycle file, throwing CodedException if it does not exist;
	 * recyclePath and size describe the stored file, the rest comes from its headers.
	 */
	public RecycleItem(File recycleFile) 
				throws CodedException 
	{
		if (!recycleFile.exists()) {			
			throw new CodedException (unnamed.A.F("") + recycleFile.getAbsolutePath());
		}
		recyclePath = recycleFile.getAbsolutePath();
		size = recycleFile.length();
		FileHeaderStore store = new FileHeaderStore ();
		Map<String,String>	headers = store.readHeaders (recycleFile);
		this.path = decodeText(headers.get ("X-FullPath"));
		this.name = headers.get (NAME_KEY);
		this.parentPath = headers.get (PARENT_KEY);
		// A missing folder header is treated as a plain file.
		this.folder = headers.get (IS_FOLDER_KEY) == null ? false : headers.get (IS_FOLDER_KEY).equalsIgnoreCase(unnamed.A.F(""));
		// The timestamp comes from the same store instance that just read the headers.
		this.deletedTime = store.getTimestamp ();
		long sz = FileUtils2.parseNumber (headers.get ("X-OriginalSize"), -1);
		this.originalSize = sz;
		
		if (folder) {
			// The folder name header is stored encoded by moveToRecycleBin, so it is decoded here.
			folderName = decodeText (headers.get (FOLDER_NAME_KEY));
		}
	}
	
	/**
	 * For a folder entry, decodes the folder name and full path, requires an archive at the full
	 * path, creates a directory named by the folder name beside it, extracts the archive there and
	 * deletes it. The recycle file is deleted whenever metadata was read.
	 */
	public OperationResult restoreFile (File recycleFile) {
	
	FileHeaderStore store = new FileHeaderStore ();
	try {
		Map<String,String>	headers = store.readMetadata (recycleFile);
	
		if (headers == null) {
			PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F(""));
		} else {			
			if (headers.get (IS_FOLDER_KEY) != null && headers.get (IS_FOLDER_KEY).equals(unnamed.A.F(""))) {
				// If this is a folder, recreate the folder
				String sourcePath = new String (ByteCodec.decode(headers.get(RecycleItem.FOLDER_NAME_KEY).toCharArray()), StandardCharsets.UTF_8);
				String destPath = new String (ByteCodec.decode(headers.get("X-FullPath").toCharArray()), StandardCharsets.UTF_8);
				File destFile = new File (destPath);
				// The archive at the original full path must exist before anything is created.
				if (!destFile.exists())
					return new OperationResult (unnamed.A.F("") + destFile.getAbsolutePath() + unnamed.A.F(""));
				
				// The new directory goes in the archive's parent, under the original folder name.
				destFile = new File (destFile.getParentFile(), sourcePath);
				destFile.mkdirs();
				// Existence is checked rather than mkdirs' result, because mkdirs also returns
				// false when the directory already exists.
				if (!destFile.exists())
					return new OperationResult (unnamed.A.F("") + destFile.getAbsolutePath() + unnamed.A.F(""));
				ZipUtil.extractAll (destPath, destFile.getAbsolutePath());
				
				// The archive is removed only after extraction has run.
				new File (destPath).delete();
			}
			
			// Delete the file in recycle bin after file has been restored
			recycleFile.delete();
		}
	} catch (CodedException e) {
		// A CodedException while reading or restoring becomes a failure result carrying its
		// message.
		PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage ());
		return new OperationResult(e.getMessage());
	}
	
	return new OperationResult();
}	

	/**
	 * Giving the store this item's deletion time ties the stored entry's timestamp to the one
	 * buildKey uses.
	 */
	OperationResult moveToRecycleBin (boolean removeFileAfterMove) {
	FileHeaderStore store = new FileHeaderStore ();
	store.setTimestamp(this.deletedTime);
	File recyclingBinDir = RecycleBin.getRecyclingBinDir ();
	File toMoveFile = new File(path); 
	// The bin location is the bin directory joined with the store's cache path for the original
	// file.
	File file = new File (recyclingBinDir, store.getCachePath (toMoveFile));
	// recyclePath is set before writing, so it is filled in even if the write fails.
	this.recyclePath = file.getAbsolutePath ();
	Map<String,String> headers = new HashMap <String,String> ();
	headers.put (NAME_KEY, name);
	headers.put (PARENT_KEY, parentPath);
	// The folder flag is stored as the text of the boolean.
	headers.put (IS_FOLDER_KEY, "" + folder);
	if (folder) {
		// Folder names are ByteCodec-encoded so the recycle-file constructor can decode them.
		headers.put (FOLDER_NAME_KEY, new String (ByteCodec.encode(folderName.getBytes (StandardCharsets.UTF_8))));
	}
	try {
		// Whether the stored copy is compressed follows the recycleBinCompression setting.
		store.writeEntry (toMoveFile, headers, file, SettingsStore.getInstance().getBoolean ("recycleBinCompression"));
		// If the original cannot be removed, the copy just written is deleted so the bin holds no
		// entry for a file that still exists.
		if (removeFileAfterMove && !toMoveFile.delete()) {
			file.delete ();				
			return new OperationResult (unnamed.A.F("") + toMoveFile.getAbsolutePath() + unnamed.A.F(""));
		}				
		// The size is recorded only after a successful write, as the stored file's length.
		size = file.length ();
	} catch (CodedException e) {
		// Write errors are returned as a failure result instead of being thrown.
		return new OperationResult (unnamed.A.F("") + e.getMessage());
	}

	return new OperationResult ();
}
}
