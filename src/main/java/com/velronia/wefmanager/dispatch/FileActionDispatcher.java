package com.velronia.wefmanager.dispatch;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This dispatch keeps track of registered listeners and provides an opportunity to register
 * them. When a file operation takes place, an event is dispatched so all listeners are
 * notified about the operation on this file. 
 */
public class FileActionDispatcher {
	private List <FileActionListener> listeners = new ArrayList <FileActionListener> ();
	
	private static FileActionDispatcher instance = null;
	private FileActionDispatcher() {}
	
	public static FileActionDispatcher getInstance() {
		if (instance == null)
			instance = new FileActionDispatcher ();
		return instance;
	}
	
	public void addListener (FileActionListener listener) {
		listeners.add (listener);
	}
	
	public void dispatch (HttpServletRequest req, List<File> fileList, int mode, String username, int accessMode, Object activeTab, String section) {
		for (int i=0; i < listeners.size(); ++i) {
			FileActionListener listener = listeners.get (i);
			listener.handle (req, fileList, mode, username, accessMode, activeTab, section);
		}
	}

	public void dispatchFile (HttpServletRequest req, File file, int mode, String username, int accessMode, Object activeTab, String section) {
		List<File>	fileList = new ArrayList <File> (1);
		fileList.add (file);
		PerfLog.log3 (PerfLog.DEBUG, unnamed.A.F(""), unnamed.A.F("") + mode + unnamed.A.F("") + listeners.size());
		for (int i=0; i < listeners.size(); ++i) {
			FileActionListener listener = listeners.get (i);
			listener.handle (req, fileList, mode, username, accessMode, activeTab, section);
		}
	}	
}
