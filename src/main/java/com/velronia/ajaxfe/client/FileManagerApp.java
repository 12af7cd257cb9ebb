package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The file manager's entry point: opens the FileManagerService proxy, asks the server for the
 * account's root entries and shows them in a MessageDialog, then opens the PasswordDialog with
 * the link settings the server gives for the first root. Messages and errors show in a MessageDialog.
 */
public class FileManagerApp implements EntryPoint, MessageSink {

	/**
	 * The proxy is created once and handed to PasswordDialog too, so every call of the page goes
	 * through this one instance.
	 */
	private final FileManagerServiceAsync service = GWT.create(FileManagerService.class);

	public void onModuleLoad() {
		service.getRootEntries(new AsyncCallback<FileAttributes[]>() {
			public void onSuccess(FileAttributes[] roots) {
				StringBuilder sb = new StringBuilder();
				for (FileAttributes root : roots) {
					sb.append(root.getPath()).append(' ').append(root.getName()).append("<br>");
				}
				// The dialog title is the number of roots, and the text lists each root as path
				// and name on its own line, so an empty array still shows "0".
				sendMessage(String.valueOf(roots.length), sb.toString());
				if (roots.length > 0) {
					// Only the first root is authenticated; its name goes in as the account, and
					// its path fills both the second and third arguments of authenticate.
					openPasswordDialog(roots[0].getName(), roots[0].getPath());
				}
			}

			public void onFailure(Throwable caught) {
				sendMessage(caught.getClass().getName(), caught.getMessage());
			}
		});
	}

	private void openPasswordDialog(final String account, final String target) {
		service.authenticate(account, target, target, new AsyncCallback<LinkSettings>() {
			public void onSuccess(LinkSettings settings) {
				new PasswordDialog(settings, FileManagerApp.this, service, account, target).center();
			}

			// A failed authenticate shows the exception's class name as title and its message as
			// text, as a failed listing does.
			public void onFailure(Throwable caught) {
				sendMessage(caught.getClass().getName(), caught.getMessage());
			}
		});
	}

	public void sendMessage(String prefix, String text) {
		MessageDialog dialog = new MessageDialog(prefix, text, "OK");
		dialog.center();
		dialog.show();
	}

	public void sendMessageWithCode(String prefix, int code, String file) {
		// The code is joined to the prefix with one space, e.g. "Error" and 404 give the title
		// "Error 404".
		sendMessage(prefix + " " + code, file);
	}
}
