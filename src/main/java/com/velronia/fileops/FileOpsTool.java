package com.velronia.fileops;

import com.velronia.zip.PlatformUtils;

import java.io.File;
import java.util.Date;

/**
 * Provides access to a {@link FileAccess} implementation suited to the
 * platform the engine is running on.
 */
public class FileOpsTool {
	// Prints the attributes of the file given on the command line
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("" + "" + "" + "");
			return;
		}

		// Start with OS name and OS version
		String osName = System.getProperty("");
		System.out.println("" + osName);
		String filePath = args[0];
		File path = new File(filePath);
		if (!path.exists()) {
			System.out.println("" + filePath + "");
		}

		// Next step is to evaluate this one File or directory
		FileAccess access = createFileOps();
		boolean isSymLink = access.isSymbolicLink(path);
		boolean isSpcl = access.isSpecialFile(path);
		boolean isRegular = access.isRegularFile(path);
		boolean isDir = access.isDirectory(path);
		boolean canExecute = access.isExecutable(path);
		boolean canReadCurr = access.isReadable(path);
		boolean canWrite = access.isWritable(path);
		long createdOn = access.getCreationTime(path);
		long readOn = access.getLastAccessTime(path);
		long modifiedOn = access.getLastModified(path);

		if (isSymLink)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (isSpcl)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (isRegular)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (isDir)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (canExecute)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (canReadCurr)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		if (canWrite)
			System.out.println(filePath + "");
		else
			System.out.println(filePath + "");

		System.out.println("" + new Date(createdOn).toString());
		System.out.println("" + new Date(readOn).toString());
		System.out.println("" + new Date(modifiedOn).toString());
	}

	/**
	 * Creates a {@link FileAccess} that best suits the platform and JVM where
	 * the engine is running.
	 * 
	 * @return An instance of {@link FileAccess} that provides method to access
	 *         the underlying operating system and the file system.
	 */
	public static FileAccess createFileOps() {
		if (PlatformUtils.isKnownPlatform())
			return new NioFileAccess();
		return new StandardFileOps();
	}
}
