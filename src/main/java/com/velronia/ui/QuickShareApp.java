package com.velronia.ui;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The quick-share upload app's entry point: asks QuickShareServlet for the session's upload and
 * shows it in the MessagePopup, made once the first answer is there; the popup's retry button asks again.
 */
public class QuickShareApp implements EntryPoint, Notifier {

	private final FileUploadServiceAsync service = GWT.create(FileUploadService.class);

	private MessagePopup popup;

	public void onModuleLoad() {
		refresh();
	}

	public void report(String title) {
		refresh();
	}

	private void refresh() {
		service.getStatus(new AsyncCallback<UploadStatus>() {
			public void onSuccess(UploadStatus s) {
				// The popup is made on the first answer, success or failure, and reused
				// afterwards.
				popup();
				popup.setTitleText(s.getTitle());
				popup.setStatus(s.getFileKey());
				// The progress is truncated, e.g. 42.9 becomes 42.
				popup.setDetails(s.getMessage(), (int) s.getProgress(), s.getFileName(), s.getFilePath(), s.getDownloadUrl());
				popup.setOpen(true);
				popup.center();
			}

			public void onFailure(Throwable caught) {
				popup();
				// On failure only the status text changes; the popup's open state is left as it
				// was.
				popup.setStatus(caught.getMessage());
				popup.center();
			}
		});
	}

	private void popup() {
		if (popup == null) {
			popup = new MessagePopup(this);
		}
	}
}
