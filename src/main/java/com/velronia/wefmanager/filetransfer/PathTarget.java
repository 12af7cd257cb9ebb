package com.velronia.wefmanager.filetransfer;

import java.io.File;

/** 
 * A path requested by the browser, split into the base path of its folder
 * and the part of the path inside that folder.
 */
class PathTarget {

	/** File the target points to */ 
	File file;
	
	/** The part of the path below the base path */
	String remainder;
	
	/** Base path of the folder, up to and including the '$' marker if present */
	String parentPath;	
	
	/** Full path of the given target */
	String fullPath;

	PathTarget () {
		
	}
	/** Returns the target object for the parent, or null if there is none */
	PathTarget getParentTarget (){
		PathTarget t = new PathTarget();

		if (remainder == "") return null;
		
		t.parentPath = parentPath;
		File parent = new File (remainder);
		if (parent.getParent() == null){
			t.remainder = "";
		} else {
			t.remainder = parent.getParent();
		}
		
		t.file = file.getParentFile();
		t.fullPath = getFullParentPath();
		return t;
	}
	
	final String getRemainderParentPath() {
		if (remainder == null) return "";
		File pFile = new File (remainder);
		if (pFile.getParentFile() != null) return pFile.getParentFile().getPath();
		return "";
	}
	
	private String getFullParentPath() {
		if (fullPath == null) return "";
		File pFile = new File (fullPath);
		if (pFile.getParentFile() != null) return pFile.getParentFile().getPath();
		return "";		
	}
	
}
