package com.velronia.fileops;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileAccess {

	/**
	 * Returns true if the file passed is a symbolic link, false otherwise
	 * 
	 * @param f
	 * @return a boolean
	 */
	boolean isSymbolicLink(File f);

	/**
	 * Adds an ACL entry that allows the user or group full access to the file.
	 * 
	 * @param f
	 * @param userOrGroup
	 * @return true if the entry was added, false otherwise
	 */
	boolean addAclEntry(File f, String userOrGroup);

	/**
	 * Sets an OS level attribute flag on the file passed.
	 * 
	 * @param file
	 * @return true if the operation is successful, false otherwise
	 * @throws IOException
	 */
	boolean enableFileFlag(File file) throws IOException;

	/**
	 * Runs an OS command on the file passed.
	 * 
	 * @param file
	 * @return true if the command was started, false otherwise
	 * @throws IOException 
	 */
	boolean runSystemCommand(File file) throws IOException;

	/**
	 * A file is not readable, if the program has no permissions or if the file
	 * can't be found.
	 * 
	 * @param f
	 * @return
	 */
	boolean isReadable(File f);

	/**
	 * Makes the file read-only if {@code readOnly} is true, writable otherwise.
	 * 
	 * @param file
	 * @param readOnly
	 * @return false if the file is null or does not exist
	 * @throws IOException
	 */
	boolean setWritable(File file, boolean readOnly) throws IOException;

	/**
	 * Sets another OS level attribute flag on the file passed.
	 *
	 * @param file
	 * @return true if the operation is successful, false otherwise
	 * @throws IOException
	 */
	boolean enableFileAttribute(File file) throws IOException;

	/**
	 * Returns true if the file is neither a regular file, a directory nor a symbolic link,
	 * for example a device or a pipe.
	 * 
	 * @param file
	 * @return
	 */
	boolean isSpecialFile(File file);

	/**
	 * Creates a symbolic link.
	 * 
	 * @param link
	 * @param target
	 * @return
	 */
	boolean createSymbolicLink(File link, File target);

	/**
	 * If the target file exists, the source is appended to it and then deleted.
	 * Otherwise the source is moved to the target.
	 * 
	 * @param source
	 * @param target
	 * @return true if this operation is successful, false otherwise
	 */
	boolean replaceFile(File source, File target);

	/**
	 * Moves the source file to target. If the move fails, the file is copied instead.
	 * 
	 * @param source
	 * @param target
	 * @return
	 */
	boolean moveFile(File source, File target);

	/**
	 * Copies source to target, replacing the target and keeping the file attributes.
	 * Missing parent directories of the target are created.
	 * 
	 * @param source
	 * @param target
	 */
	boolean copyFile(File source, File target);

	/** Copies a file; the same as {@link #copyFile(File, File)}. */
	default boolean copy(File source, File target) {
		return copyFile(source, target);
	}

	/**
	 * Returns true if the file is writable.
	 * 
	 * @param f
	 * @return
	 */
	boolean isWritable(File f);

	/**
	 * Returns true if the file is a directory.
	 * 
	 * @param f
	 * @return
	 */
	boolean isDirectory(File f);

	/**
	 * Returns the last modified time of the file.
	 * 
	 * @param f
	 * @return
	 */
	long getLastModified(File f);

	/**
	 * Returns a list of files under the directory {@code dir} that match the 
	 * {@code glob} string passed. 
	 * No matching files list returns an empty list. If an error occurs, this returns null.
	 *    
	 * @param dir
	 */
	List<File> listFiles(File dir, String glob);

	/**
	 * Checks the ACL entries of the file for the user or group passed.
	 * 
	 * @param f
	 * @param userOrGroup
	 * @return 1 = an ACL entry of the user or group allows full access to the file
	 * @return 2 no ACL entry of the user or group allows full access to the file
	 * @return 0 the ACL could not be checked
	 */
	int getAclStatus(File f, String userOrGroup);

	/**
	 * Saves the owner of the file before the owner is changed.
	 * 
	 * @param file whose owner is affected
	 * @return boolean
	 */
	boolean recordOwner(File file) throws IOException;

	/**
	 * Restores the owner saved by {@link #recordOwner(File)}, if the same file is passed.
	 * 
	 * @param file
	 * @return boolean
	 */
	boolean restoreOwner(File file) throws IOException;

	/**
	 * Sets the owner of the {@code file} by the {@code userName}
	 * 
	 * @param file
	 * @param userName
	 * @return boolean
	 */
	boolean setOwnerByName(File file, String userName) throws IOException;

	/**
	 * Returns true if the file passed is executable.
	 * 
	 * @param f
	 * @return
	 */
	boolean isExecutable(File f);

	/**
	 * Sets the owner of {@code sourceFile} to the owner of {@code targetFile}.
	 * 
	 * @param sourceFile
	 * @param targetFile
	 * @return true if the owners differed before this call
	 * @throws IOException
	 */
	boolean copyOwner(File sourceFile, File targetFile) throws IOException;

	/**
	 * Returns true if the file passed is a regular file, look at the Java doc of 
	 * underlying function to understand what is considered a regular file.
	 * 
	 * @param f
	 * @return
	 */
	boolean isRegularFile(File f);

	/**
	 * Moves the file from {@code source} to {@code target}. If the move fails and
	 * {@code tryCopy} is true, it tries to copy instead.
	 * 
	 * @param source
	 * @param target
	 * @return true if the operation was successful, false otherwise
	 */
	boolean moveFileOrCopy(File source, File target, boolean tryCopy);

	/**
	 * Checks if the {@code file} is hidden.
	 * 
	 * @param f
	 * @return
	 */
	boolean isHidden(File f);

	void release(File file);

	File resolveFile(File file);

	/**
	 * Returns true if no file store can be obtained for the file.
	 * 
	 * @param f
	 * @return
	 */
	boolean hasNoFileStore(File f);

	/**
	 * Returns the error encountered by the most recent method call that sets it.
	 * 
	 * @return
	 */
	String getLastError();

	long getCreationTime(File file);

	/**
	 * Returns the last access time of the file.
	 * 
	 * @param file
	 * @return
	 */
	long getLastAccessTime(File file);
}
