/*
 * Client-side twin of FileUploadService: each method returns at once and hands the result, or null
 * for Void, to its callback.
 */
package com.velronia.ui;

import java.util.List;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileUploadServiceAsync {

	void sendMessage(String key, String title, String message, AsyncCallback<Void> callback);

	void getConfig(AsyncCallback<UploadConfig> callback);

	void submitFiles(List<String> files, String title, AsyncCallback<Void> callback);

	void getStatus(AsyncCallback<UploadStatus> callback);
}
