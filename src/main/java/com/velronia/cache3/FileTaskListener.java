package com.velronia.cache3;

import java.io.File;

/**
 * Notifies condition of the specified file.  
 */
public interface FileTaskListener {
	public void onFile(File file, int depth);
}
