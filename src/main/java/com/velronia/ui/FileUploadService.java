/*
 * Declares the server side of the quick-share RPC. GWT builds the client proxy from it together
 * with FileUploadServiceAsync, whose methods must match these one for one.
 */
package com.velronia.ui;

import java.util.List;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The quick-share upload app's RPC service; upload.server.QuickShareServlet serves it.
 */
@RemoteServiceRelativePath("quickshare")
public interface FileUploadService extends RemoteService {

	void sendMessage(String key, String title, String message);

	UploadConfig getConfig();

	void submitFiles(List<String> files, String title);

	UploadStatus getStatus();
}
