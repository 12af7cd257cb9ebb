package com.velronia.sradef.build;

/**
 * One record (file) found by RecordCountService, with the folder it is in.
 */
public class RecordEntry {

	/** The folder of the record, relative to the searched root ("" for the root itself). */
	public final String folderName;
	/**
	 * The file name alone, without its folder.
	 */
	public final String name;

	public RecordEntry(String folderName, String name) {
		this.folderName = folderName;
		this.name = name;
	}
}
