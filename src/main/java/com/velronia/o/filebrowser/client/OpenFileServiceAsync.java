/*
 * Callback form of OpenFileService that GWT pairs by name: each method takes the same arguments
 * plus a callback that receives the synchronous return type.
 */
package com.velronia.o.filebrowser.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OpenFileServiceAsync {

	void listFiles(String path, String filter, AsyncCallback<String[]> callback);
	void listRoots(AsyncCallback<String[]> callback);
	void listDirectories(String path, AsyncCallback<String[]> callback);
	void getPathSeparator(AsyncCallback<String> asyncCallback);

	
}
