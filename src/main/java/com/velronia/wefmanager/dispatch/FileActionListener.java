package com.velronia.wefmanager.dispatch;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface defines the contract for handling a file or a list of files based on the
 * specified operation.
 *  
 * @see FileActionDispatcher
 */
public interface FileActionListener {
	public static final int MODE_NONE 	= 0;
	public static final int MODE_LIST 	= 1;
	public static final int MODE_READ 	= MODE_LIST;	// Same as listing. Read/List
	public static final int MODE_WRITE 	= 2;
	public static final int MODE_DELETE = 3;
	public static final int MODE_ALL 	= 4;
	public static final int MODE_UNKNOWN= -1;
	
	public void handle(HttpServletRequest req, List<File> fileList, int mode, String username, int accessMode, Object activeTab, String section);
}
