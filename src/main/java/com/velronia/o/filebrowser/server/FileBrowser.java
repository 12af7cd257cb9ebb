/*
 * Server-side listing of folders, files and filesystem roots for the file dialog. Each folder or
 * file listing is checked against a replaceable access checker before the disk is read. A single
 * shared instance from getInstance serves all requests, so setAccessChecker changes the policy for
 * every later call. Folder and file names come back sorted without regard to case.
 */
package com.velronia.o.filebrowser.server;

import com.velronia.o.access.RequestAccessChecker;
import com.velronia.util.FileNameFilter;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FileBrowser {

	/**
	 * Permits every path until setAccessChecker replaces it.
	 */
	private RequestAccessChecker accessChecker = new AllowAllAccessChecker();
	
	public String[] listDirectories(HttpServletRequest req, String path) {
		if (path == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));			
			// A null path gets a one-element array holding an empty string rather than null, after
			// a warning is logged.
			return new String[] {""};
		}		
		// Null signals a refusal to the client, which shows an alert for it.
		if (accessChecker.isAllowed(req, path) == false) {
			return null;
		}
		File f = new File(path);
		if (f.exists()) {
			List<String> dirs = new ArrayList<String>();
			File[] files = f.listFiles();
			// listFiles gives null when the path is not a directory or cannot be read, and that
			// yields an empty array here.
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {
						dirs.add(files[i].getName());
					}
				}
				Collections.sort(dirs, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
			return dirs.toArray(new String[0]);
		} else {
			return null;
		}
	}
	
	public String[] listFiles(HttpServletRequest req, String path, String filter) {
		if (path == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			return new String[] {""};
		}		
		if (accessChecker.isAllowed(req, path) == false) {
			return null;
		}
		File f = new File(path);
		if (f.exists()) {
			List<String> files = new ArrayList<String>();
			File[] filez = null;
			// A non-empty filter is applied as an include suffix in wildcard mode; a null or empty
			// filter lists every entry.
			if (filter != null && filter.length() > 0) {
				FileNameFilter flt = new FileNameFilter();
				flt.addIncludeSuffix(filter);
				flt.setWildcardMode(true);
				filez = f.listFiles(flt);
			} else {
				filez = f.listFiles();
			}
			if (filez != null) {
				for (int i=0; i<filez.length; i++) {
					// isFile drops folders and other entries that are not regular files.
					if (filez[i].isFile()) {
						files.add(filez[i].getName());
					}
				}
				Collections.sort(files, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
			return files.toArray(new String[0]);
		} else {
			return null;
		}
	}
	
	public String[] listRoots(HttpServletRequest req) {
		// Each root becomes its absolute path, in the order the platform reports them.
		File[] g = File.listRoots();
		String[] str = new String[g.length];
		for (int i=0, j=0; i<g.length; j=++i) {
			str[j] = g[i].getAbsolutePath();
		}
		return str;
	}

	public void setAccessChecker(RequestAccessChecker accessChecker) {
		this.accessChecker = accessChecker;
	}

	private FileBrowser() {
	}
	
	private static FileBrowser instance = null;
	
	/**
	 * Created on the first call and kept from then on.
	 */
	public static FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}
	
}
