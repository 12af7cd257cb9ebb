package com.velronia.fileops;

import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class NioFileAccess extends FileOpsBase implements FileAccess {
	private UserPrincipal owner = null;
	private String lastError;
	private static final String EMPTY = "";
	private File recordedFile = null;

	/**
	 * @see FileAccess#getAclStatus(File, String)
	 */
	@Override
	public int getAclStatus(File file, String userOrGroup) {
		if (OperatingSystem.isWindows()) {
			try {
				Path path = file.toPath();
				AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
				List<AclEntry> entries = aclView.getAcl();
				for (Iterator<AclEntry> iterator = entries.iterator(); iterator.hasNext();) {
					AclEntry aclEntry = iterator.next();
					if (aclEntry.principal().getName().equalsIgnoreCase(userOrGroup)
							|| aclEntry.principal().getName().equalsIgnoreCase(StringDecoder.decode("") + userOrGroup)) {
						if (aclEntry.permissions().containsAll(aclPermissions())) {
							return 1;
						}
					}
				}
				return 2;
			} catch (IOException e) {
				PerfLog.log3(PerfLog.WARN, this, file + StringDecoder.decode("") + e.getMessage());
			}
		}
		return 0;
	}

	@Override
	public boolean enableFileFlag(File file) throws IOException {
		if (OperatingSystem.isWindows()) {
			Path fileToHide = file.toPath();
			Files.setAttribute(fileToHide, StringDecoder.decode(""), true);
			return true;
		}
		return false;
	}

	@Override
	public boolean copyFile(File source, File target) {
		try {
			if (!source.exists()) {
				lastError = source + StringDecoder.decode("");
				return false;
			}

			if (target.getParentFile() != null && !target.getParentFile().exists()) {
				if (!target.getParentFile().mkdirs()) {
					lastError = StringDecoder.decode("") + target.getParentFile() + StringDecoder.decode("") + source + StringDecoder.decode("") + target;
					return false;
				}
			}

			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (FileAlreadyExistsException e) {
			lastError = StringDecoder.decode("") + target + StringDecoder.decode("") + e.getMessage();
		} catch (DirectoryNotEmptyException e) {
			lastError = StringDecoder.decode("") + target + StringDecoder.decode("") + e.getMessage();
		} catch (IOException e) {
			lastError = e.getMessage();
			if (e.getCause() != null) {
				lastError += StringDecoder.decode("") + e.getCause().getMessage();
			}
		}
		return false;
	}

	@Override
	public boolean isWritable(File file) {
		return Files.isWritable(file.toPath());
	}

	@Override
	public long getLastModified(File file) {
		Path path = file.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return attrs.lastModifiedTime().toMillis();
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
		return file.lastModified();
	}

	@Override
	public boolean replaceFile(File source, File target) {
		if (target.exists()) {
			try {
				FileUtils2.copyToStream(source, new FileOutputStream(target));
				source.delete();
				return true;
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode("") + source.toString() + StringDecoder.decode("") + target.toString() + StringDecoder.decode("") + e.getMessage());
				return false;
			}
		}
		return moveFile(source, target);
	}

	@Override
	public boolean isRegularFile(File file) {
		return Files.isRegularFile(file.toPath());
	}

	@Override
	public boolean restoreOwner(File file) throws IOException {
		if (recordedFile.equals(file) && owner != null) {
			Files.setOwner(file.toPath(), owner);
			return true;
		}
		return false;
	}

	@Override
	public boolean setOwnerByName(File file, String userName) throws IOException {
		Files.setOwner(file.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(userName));
		return true;
	}

	@Override
	public boolean setWritable(File file, boolean readOnly) throws IOException {
		if (file != null && file.exists()) {
			if (OperatingSystem.isWindows()) {
				Path fileToSet = file.toPath();
				Files.setAttribute(fileToSet, StringDecoder.decode(""), readOnly);
				return true;
			} else { // not Windows
				if (readOnly) {
					file.setReadOnly();
				} else {
					file.setWritable(true);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean enableFileAttribute(File file) throws IOException {
		if (OperatingSystem.isWindows()) {
			Path in = file.toPath();
			Files.setAttribute(in, StringDecoder.decode(""), true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see FileAccess#isSymbolicLink(File)
	 */
	@Override
	public boolean isSymbolicLink(File file) {
		try {
			return Files.isSymbolicLink(file.toPath());
		} catch (InvalidPathException ipe) {
			return false;
		}
	}

	@Override
	public boolean hasNoFileStore(File file) {
		if (new LockChecker().getFileStore(file) == null) {
			return true;
		}
		return false;
	}

	/**
	 * @see FileAccess#isExecutable(File)
	 */
	@Override
	public boolean isExecutable(File file) {
		return Files.isExecutable(file.toPath());
	}

	/**
	 * @see FileAccess#addAclEntry(File, String)
	 */
	@Override
	public boolean addAclEntry(File file, String userOrGroup) {
		if (!OperatingSystem.isWindows()) {
			return false;
		}
		try {
			Path inputPath = file.toPath();
			AclFileAttributeView aclView = Files.getFileAttributeView(inputPath, AclFileAttributeView.class);

			UserPrincipalLookupService lookup = inputPath.getFileSystem().getUserPrincipalLookupService();
			UserPrincipal userPrincipal = lookup.lookupPrincipalByName(userOrGroup);
			AclEntry.Builder builder = AclEntry.newBuilder();
			Set<AclEntryPermission> p = aclPermissions();
			builder.setPermissions(p);
			builder.setPrincipal(userPrincipal);
			builder.setType(AclEntryType.ALLOW);
			AclEntry entry = builder.build();
			List<AclEntry> acl2 = aclView.getAcl();
			acl2.add(entry);
			aclView.setAcl(acl2);
			return true;
		} catch (UserPrincipalNotFoundException uPe) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + userOrGroup + StringDecoder.decode("") + file + StringDecoder.decode(""));
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + file + StringDecoder.decode("") + userOrGroup + StringDecoder.decode("") + t.getMessage());
		}
		return false;
	}

	@Override
	public boolean isReadable(File file) {
		return Files.isReadable(file.toPath());
	}

	private Set<AclEntryPermission> aclPermissions() {
		return EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES,
				AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE, AclEntryPermission.WRITE_ATTRIBUTES,
				AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE,
				AclEntryPermission.DELETE_CHILD, AclEntryPermission.WRITE_OWNER);
	}

	/**
	 * @see FileAccess#moveFileOrCopy(File, File, boolean)
	 */
	@Override
	public boolean moveFileOrCopy(File source, File target, boolean permitCopy) {
		try {
			long sourceSize = source.length();
			Path path = Files.move(source.toPath(), target.toPath());
			if (!path.toFile().exists()) {
				return false;
			}
			if (target.length() != sourceSize) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + FileUtils2.formatSize(sourceSize) + StringDecoder.decode("") + FileUtils2.formatSize(path.toFile().length()));
			} else {
				return true;
			}
		} catch (FileAlreadyExistsException fileExistsException) {
			return false;
		} catch (UnsupportedOperationException e) {
			return false;
		} catch (IOException ioe) {
			if (!permitCopy || !copyFile(source, target)) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + source + StringDecoder.decode("") + target + StringDecoder.decode("") + ioe.getMessage());
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Escapes brackets and braces with a backslash so that they are matched
	 * literally in a glob.
	 * 
	 * @param input
	 * @return String with the special characters escaped
	 * 
	 */
	private String escapeGlobSpecials(String input) {
		if (input == null) {
			return EMPTY;
		}
		StringBuffer builder = new StringBuffer(input.length() + 10);

		for (char c : input.toCharArray()) {
			switch (c) {
			case '(':
			case ')':
			case '[':
			case ']':
			case '{':
			case '}':
				builder.append('\\').append(c);
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	@Override
	public long getCreationTime(File file) {
		Path path = file.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return attrs.creationTime().toMillis();
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
		return file.lastModified();
	}

	@Override
	public boolean createSymbolicLink(File link, File target) {
		try {
			Path path = Files.createSymbolicLink(link.toPath(), target.toPath());
			return path.toFile().exists();
		} catch (IOException e) {
			lastError = e.getMessage();
		}
		return false;
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public boolean isHidden(File file) {
		Path path = file.toPath();
		try {
			return Files.isHidden(path);
		} catch (IOException e) {
			return file.isHidden();
		}
	}

	/**
	 * Only Windows OS is supported.
	 */
	@Override
	public boolean runSystemCommand(File f) throws IOException {
		if (OperatingSystem.isWindows()) {
			String[] cmd = new String[] { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), f.getAbsolutePath() };
			try {
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * @see FileAccess#recordOwner(File)
	 */
	@Override
	public boolean recordOwner(File file) throws IOException {
		owner = Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS);
		recordedFile = file;
		return true;
	}

	@Override
	public boolean isDirectory(File file) {
		return Files.isDirectory(file.toPath());
	}

	@Override
	public boolean isSpecialFile(File file) {
		try {
			Path path = file.toPath();

			return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther();
		} catch (InvalidPathException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean moveFile(File source, File target) {
		return moveFileOrCopy(source, target, true);
	}

	@Override
	public long getLastAccessTime(File file) {
		Path path = file.toPath();
		try {
			BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return attrs.lastAccessTime().toMillis();
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
		return file.lastModified();
	}

	@Override
	public List<File> listFiles(File dir, String pattern) {
		List<File> matches = null;
		pattern = escapeGlobSpecials(pattern);
		Path inputPath = dir.toPath();
		DirectoryStream<Path> ds;
		try {
			matches = new ArrayList<File>();
			ds = Files.newDirectoryStream(inputPath, pattern);
			for (Path p : ds) {
				matches.add(p.toFile());
			}
			ds.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + dir + StringDecoder.decode("") + e.getMessage());
			matches = null;
		}
		return matches;
	}

	@Override
	public boolean copyOwner(File sourceFile, File targetFile) throws IOException {
		UserPrincipal targetOwner = Files.getOwner(targetFile.toPath(), LinkOption.NOFOLLOW_LINKS);

		UserPrincipal currentOwner = Files.getOwner(sourceFile.toPath(), LinkOption.NOFOLLOW_LINKS);

		if (currentOwner.equals(targetOwner)) {
			return false;
		}

		Files.setOwner(sourceFile.toPath(), targetOwner);
		return true;
	}
}
