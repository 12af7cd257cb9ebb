package com.velronia.ui;

/**
 * The upload-progress display (MessagePopup) as the upload app updates it.
 */
public interface Notifiable {

	void setStatus(String txt);

	/**
	 * QuickShareApp passes the status progress, truncated to int, as fraction.
	 */
	void setDetails(String msg, int fraction, String txt1, String txt2, String txt3);

	void setAttempt(String tag);

	int getAttempts();

	void setOpen(boolean b);

	boolean isOpen();

	void setTitleText(String msg);
}
