/*
 * Synchronous GWT RPC contract served at the relative path openfiledlg; the client calls it
 * through OpenFileServiceAsync, and OpenFileServiceImpl answers each method.
 */
package com.velronia.o.filebrowser.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface OpenFileService extends RemoteService {
	public String[] listDirectories(String path);
	public String[] listFiles(String path, String filter);
	public String[] listRoots();
	public String getPathSeparator();
}
