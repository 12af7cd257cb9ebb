package com.velronia.ajaxfe.files;

import java.io.File;

/** 
 * Waits briefly and then deletes the matching files in the directory. 
 */
class Cleanup implements Runnable{
	
	final FileManager fsas;
	
	private final File dir;
	
	@Override
	public void run() {
		try {
			Thread.sleep (3000L);
		} catch (InterruptedException e) {
		}
		fsas.deleteChildren (dir);
	}
	
	/** 
	 * Constructor
	 * @param dir the directory whose files will be deleted; the directory itself is kept
	 */
	Cleanup(FileManager _fsas, File dir){
		this.fsas = _fsas;
		this.dir = dir;
	}
}
