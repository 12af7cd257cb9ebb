/*
 * Package-visible holder of per-message state; it starts inactive, with no attachment and no
 * label.
 */
package com.velronia.mail.attach;

import app.core.state.SavedContext;

public class MessageState {

	boolean active = false;

	Attachment attachment = null;

	String label = null;

	String key;
	/**
	 * The saved context
	 */
	SavedContext context;
	
}
