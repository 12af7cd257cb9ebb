package com.velronia.mail.attach;

import java.util.List;

public class MailMessageData {
	
	private String date;		// The date
	private String recipient; 	// The recipient
	private String sender;		// The sender
	private String subject;
	private String messageId;	// Message ID
	private String headers; 	// The headers of the message
	private String folder; 		// Folder where email resides
	
	
	private List<AttachmentData> attachments; // List of attachments inside the Mail Message
	boolean deleted;
	/**
	 * @return Returns the headers.
	 */
	public String getHeaders() {
		return headers;
	}
	/**
	 * @return Returns the attachments.
	 */
	public List<AttachmentData> getAttachments() {
		return attachments;
	}
	/**
	 * @param headers The headers to set.
	 */
	public void setHeaders(String headers) {
		this.headers = headers;
	}
	/**
	 * @param deleted The deleted to set.
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	/**
	 * @return Returns the sender.
	 */
	public String getSender() {
		return sender;
	}
	/**
	 * @param attachments The attachments to set.
	 */
	public void setAttachments(List<AttachmentData> attachments) {
		this.attachments = attachments;
	}
	/**
	 * @return Returns the recipient.
	 */
	public String getRecipient() {
		return recipient;
	}
	/**
	 * @param recipient The recipient to set.
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	/**
	 * @param sender The sender to set.
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}
	/**
	 * @return Returns the messageId.
	 */
	public String getMessageId() {
		return messageId;
	}
	/**
	 * @return Returns the subject.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param date The date to set.
	 */
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * @return Returns the deleted.
	 */
	public boolean isDeleted() {
		return deleted;
	}
	/**
	 * @return Returns the date.
	 */
	public String getDate() {
		return date;
	}
	/**
	 * @param subject The subject to set.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * @param messageId The messageId to set.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return Returns the folder.
	 */
	public String getFolder() {
		return folder;
	}
	/**
	 * @param folder The folder to set.
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}
}
