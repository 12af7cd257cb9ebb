package com.velronia.wefmanager.gui;

/**
 * What the {@link AccountFormDialog} collects for a share: filled by the dialog, read by {@link LoginDialog} into
 * its request.
 */
public class AccountDetails
{
	/**
	 * The getters read these fields under other names; see each getter before renaming a form
	 * field.
	 */
	private String subject, comment, path, host, note, password;
	/**
	 * Zero until set; nothing here limits the range.
	 */
	private int expiryDays;
	/**
	 * Both false until set, so a share is neither enabled nor read-only by default.
	 */
	private boolean firstChoiceSelected, checked;

	public void setSubject(String subject) { this.subject = subject; }
	public void setComment(String comment) { this.comment = comment; }
	public void setPath(String path) { this.path = path; }
	public void setHost(String host) { this.host = host; }
	public void setExpiryDays(int expiryDays) { this.expiryDays = expiryDays; }
	public void setFirstChoiceSelected(boolean b) { this.firstChoiceSelected = b; }
	public void setNote(String note) { this.note = note; }
	public void setChecked(boolean checked) { this.checked = checked; }
	public void setPassword(String password) { this.password = password; }

	/** The subject field. */
	public String getName() { return subject; }
	public String getComment() { return comment; }
	public String getPath() { return path; }
	/** The note field. */
	public String getUploadNote() { return note; }
	/** The host field. */
	public String getDownloadNote() { return host; }
	public int getExpiryDays() { return expiryDays; }
	/** The check box. */
	public boolean isEnabled() { return checked; }
	/** The first choice of the choice box. */
	public boolean isReadOnly() { return firstChoiceSelected; }
	public String getPassword() { return password; }
}
