package com.velronia.util;

import com.velronia.fileops.FileOpsTool;
import com.velronia.regex.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 *	Filename filter. It supports following modes...
 *	<P>
 *	- No sub directories, file only
 *	<br>
 *	- No sub directories, directory only
 *	<br>
 *	- No sub directories, both
 *	<p>
 *	<b>Wild card mode</b>
 *	In wild card mode, the include and exclude suffixes are matched as patterns
 *	against the name instead of being compared with its end.
 */
public class FileNameFilter implements FilenameFilter
{
	public static final int MODE_FILES_ONLY = 1;
	public static final int MODE_DIRS_ONLY = 2;
	public static final int MODE_ALL = 3;
	
	/** Case sensitivity control */
	public static final boolean CASE_INSENSITIVE = OperatingSystem.isWindows() || OperatingSystem.isMac();
	
	private ArrayList<String> excludeSuffixes;
	private boolean acceptDefault = false;
	private ArrayList<String> includeSuffixes;
	private boolean skipHidden;
	private int mode;
	private long modifiedAfter;
	private boolean acceptDirectories;
	private boolean wildcardMode;
	private boolean filterByAccess;
	private boolean ignoreCase;
	
	public FileNameFilter(String suffix) {
		includeSuffixes = new ArrayList<String>(10);
		skipHidden = false;
		filterByAccess = false;
		mode = MODE_FILES_ONLY;
		excludeSuffixes = new ArrayList<String>(10);
		modifiedAfter = 0; // No filter effectively
		acceptDirectories = false;
		wildcardMode = false;
		addIncludeSuffix(suffix);
	}

	/**
	 * Converts a simple wildcard pattern into a pattern for wild card mode
	 * @param simple
	 * @return
	 */
	public String convertPattern(String simple) {
		StringBuffer sb = new StringBuffer(simple.length() + 10);
		char chars[] = simple.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
				case '*':
					sb.append(StringDecoder.decode(""));
					break;
				case '.':
					sb.append(StringDecoder.decode(""));
					break;
				case '?':
					sb.append(StringDecoder.decode(""));
					break;
				default:
					sb.append(chars[i]);
			}
		}
		return sb.toString();
	}
	
	public void setAcceptDefault(boolean val) {
		acceptDefault = val;
	}
	
	public String toString() {
		return StringDecoder.decode("") + FileUtils2.listToString(includeSuffixes) 
			+ StringDecoder.decode("") + FileUtils2.listToString(excludeSuffixes) 
			+ StringDecoder.decode("") + wildcardMode 
			+ StringDecoder.decode("") + mode;
	}
	

	public FileNameFilter() {
		includeSuffixes = new ArrayList<String>(10);
		skipHidden = false;
		filterByAccess = false;
		mode = MODE_FILES_ONLY;
		excludeSuffixes = new ArrayList<String>(10);
		modifiedAfter = 0; // No filter effectively
		acceptDirectories = false;
		wildcardMode = false;
	}
	
	public FileNameFilter(boolean wildCardMode) {
		includeSuffixes = new ArrayList<String>(10);
		skipHidden = false;
		filterByAccess = false;
		mode = MODE_FILES_ONLY;
		excludeSuffixes = new ArrayList<String>(10);
		modifiedAfter = 0; // No filter effectively
		acceptDirectories = false;
		this.wildcardMode = wildCardMode;
	}
	
	public boolean accept (File dir, String name) {
		
		File pathname = new File(dir.getAbsolutePath(), name);
		
		if (skipHidden && pathname.exists() && pathname.isHidden()) return false;

		if (filterByAccess) {
			if (pathname.exists() && pathname.isFile()) {
				if (!FileOpsTool.createFileOps().isWritable(pathname)) {
					return false;
				}
			}
		}
		
		if (pathname.isDirectory() && mode == MODE_FILES_ONLY) return false;
		if (!pathname.isDirectory() && mode == MODE_DIRS_ONLY) return false;
		
		if (pathname.isDirectory() && name != null && name.length() == 0) name = pathname.getName();
		
		if (name.endsWith(StringDecoder.decode(""))) name = name.substring(0, name.length()-1) + "";
		if ( pathname.isDirectory() && !name.endsWith("")) name += "";
		
		// ----------- Exclusion filters ---------
		for (int i = 0; i < excludeSuffixes.size(); i++) {
			String exclude = excludeSuffixes.get(i);
			if (wildcardMode) {
				if (exclude.equals(StringDecoder.decode(""))) {
					if (name.startsWith(StringDecoder.decode(""))) return false;
				}
				else {
					if (RegexUtil.matches(name, exclude, !ignoreCase)) return false;
				}
			}
			else {
				if (name.endsWith(exclude)) return false;
			}
		}

		// ---- Filter based on the modification date ----
		if (modifiedAfter > 0 && pathname.isFile() && pathname.lastModified() <= modifiedAfter) return false;

		if (acceptDirectories && pathname.isDirectory()) {
			return true;
		}
		
		// ------------ Inclusion filters ----------
		for (int i = 0; i < includeSuffixes.size(); i++) {
			String include = includeSuffixes.get(i);
			if (wildcardMode) {
				if (include.equals(StringDecoder.decode(""))) {
					if (name.startsWith(StringDecoder.decode(""))) return true;
				}
				else {
					if (RegexUtil.matches(name, include, !ignoreCase)) return true;
				}
			}
			else {
				if (CASE_INSENSITIVE && name != null && include != null) {
					if (name.toLowerCase().endsWith(include.toLowerCase())) return true;
				}
				else {
					if (name.endsWith(include)) return true;
				}
			}
		}
		return acceptDefault;

	}

	public boolean isAcceptDefault() {
		return acceptDefault;
	}

	public void addExcludeSuffix(String suffix) {
		if (suffix != null)  excludeSuffixes.add(suffix);
	}

	public boolean isAcceptDirectories() {
		return acceptDirectories;
	}

	public void setFilterByAccess(boolean val) {
		this.filterByAccess = val;
	}
	
	public void addIncludeSuffix(String suffix) {
		if (suffix != null)  includeSuffixes.add(suffix);
	}

	public long getModifiedAfter() {
		return modifiedAfter;
	}

	public void setSkipHidden(boolean skipHidden) {
		this.skipHidden = skipHidden;
	}

	/**
	 *	Which directories to include 
	 *	@param mode Can be either MODE_FILES_ONLY, MODE_DIRS_ONLY, MODE_ALL
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setWildcardMode(boolean val) {
		this.wildcardMode = val;
	}

	
	/**
	 * Setting to true accepts directories that pass the exclusion filters without
	 * applying the inclusion filters
	 * @param b
	 */
	public void setAcceptDirectories(boolean b) {
		acceptDirectories = b;
	}

	
	/**
	 * Files last modified at or before this time are rejected; directories are not affected
	 * @param modifiedAfter
	 */
	public void setModifiedAfter(long modifiedAfter) {
		this.modifiedAfter = modifiedAfter;
	}


	/** Accepts the names that match the wildcard pattern. */
	public void setPattern(String pattern) {
		setWildcardMode(true);
		addIncludeSuffix(convertPattern(pattern));
	}

	/** In wildcard mode, true matches the patterns regardless of case. */
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
}
