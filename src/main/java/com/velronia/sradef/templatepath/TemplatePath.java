/*
 * Stores six path parts. Each setter prefixes its argument with a fixed string, and getFullPath
 * joins the parts in a fixed order with a fixed string between each. String concatenation turns a
 * null argument into the text "null".
 */
package com.velronia.sradef.templatepath;

/**
 * Holds the parts of a template path and joins them into a full path.
 */
public class TemplatePath {
	
	private String	folder;
	private String	baseDir;
	private String	file;
	private String	baseName;
	private String	extension;
	private String	sub;
	
	public TemplatePath() {
	}
	
	public void setFolder(String folder) {
		this.folder = unnamed.A.F("") + folder;
	}
	public String getBaseName() {
		return baseName;
	}
	public void setSub(String sub) {
		this.sub = unnamed.A.F("") + sub;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = unnamed.A.F("") + baseDir;
	}
	public void setFile(String file) {
		this.file = unnamed.A.F("") + file;
	}
	public String getFile() {
		return file;
	}
	public String getBaseDir() {
		return baseDir;
	}
	/**
	 * Order: base directory, base name, extension, folder, sub, then file. A part that was never
	 * set is still null and appears as "null" in the result.
	 */
	public String getFullPath() {
		return baseDir + unnamed.A.F("") + 
				baseName + unnamed.A.F("") + extension + unnamed.A.F("") + 
				folder + unnamed.A.F("") + 
				sub + unnamed.A.F("") + 
				file;
	}
	public String getFolder() {
		return folder;
	}
	public void setBaseName(String baseName) {
		this.baseName = unnamed.A.F("") + baseName;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = unnamed.A.F("") + extension;
	}
	public String getSub() {
		return sub;
	}
}
