package com.velronia.sradef.action;

/**
 * Base of the new-site wizard pages: the steps of TemplateSiteAction and RegistrationHandler,
 * with the upload step of FileUploadAction.
 */
public abstract class NewSiteAction extends TemplateSiteAction {

	/**
	 * Saves the files of the multipart request as FileUploadAction does.
	 */
	protected void processUpload(String action) {
		// A new upload action on each call; copyFrom(this) must run before processUpload so it
		// works on this action's state.
		FileUploadAction upload = new FileUploadAction();
		upload.copyFrom(this);
		upload.processUpload(action);
	}
}
