/*
 * Carries the upload page's settings from the servlet to the GWT client as a plain bean. GWT RPC
 * serializes it, which relies on the implicit no-argument constructor and these non-final fields.
 * It holds no logic, so each value reaches the browser exactly as the servlet set it.
 */
package com.velronia.ui;

import java.io.Serializable;

/**
 * The settings of the quick-share upload page, as QuickShareServlet.getConfig fills them.
 */
@SuppressWarnings("serial")
public class UploadConfig implements Serializable {

	/**
	 * Every field is sent to the browser in the RPC response, so any value set here can be read on
	 * the client side.
	 */
	private String uploadUrl;
	private String callbackUrl;
	private String successUrl;
	private String dragHint;
	private String baseUrl;
	private String helpText;
	private String sessionKey;
	private String dropStyleName;
	private String salt;
	/**
	 * The flags default to false and the strings to null until the servlet sets them, so client
	 * code must allow for any string that was never set.
	 */
	private boolean simpleMode;
	private boolean textAreaVisible;

	public String getUploadUrl() { return uploadUrl; }
	public void setUploadUrl(String uploadUrl) { this.uploadUrl = uploadUrl; }
	public String getCallbackUrl() { return callbackUrl; }
	public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
	public String getSuccessUrl() { return successUrl; }
	public void setSuccessUrl(String successUrl) { this.successUrl = successUrl; }
	public String getDragHint() { return dragHint; }
	public void setDragHint(String dragHint) { this.dragHint = dragHint; }
	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public String getHelpText() { return helpText; }
	public void setHelpText(String helpText) { this.helpText = helpText; }
	public String getSessionKey() { return sessionKey; }
	public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
	public String getDropStyleName() { return dropStyleName; }
	public void setDropStyleName(String dropStyleName) { this.dropStyleName = dropStyleName; }
	public String getSalt() { return salt; }
	public void setSalt(String salt) { this.salt = salt; }
	public boolean isSimpleMode() { return simpleMode; }
	public void setSimpleMode(boolean simpleMode) { this.simpleMode = simpleMode; }
	public boolean isTextAreaVisible() { return textAreaVisible; }
	public void setTextAreaVisible(boolean textAreaVisible) { this.textAreaVisible = textAreaVisible; }
}
