package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The file manager's entry point: opens the FileManagerService proxy, asks the server for the
 * account's root entries and shows them in a MessageDialog (an error the same way).
 */
public class FileManagerApp implements EntryPoint {

	private final FileManagerServiceAsync service = GWT.create(FileManagerService.class);

	public void onModuleLoad() {
		service.getRootEntries(new AsyncCallback<FileAttributes[]>() {
			public void onSuccess(FileAttributes[] roots) {
				StringBuilder sb = new StringBuilder();
				for (FileAttributes root : roots) {
					sb.append(root.getPath()).append(' ').append(root.getName()).append("<br>");
				}
				show(String.valueOf(roots.length), sb.toString());
			}

			public void onFailure(Throwable caught) {
				show(caught.getClass().getName(), caught.getMessage());
			}
		});
	}

	private void show(String title, String message) {
		MessageDialog dialog = new MessageDialog(title, message, "OK");
		dialog.center();
		dialog.show();
	}
}
