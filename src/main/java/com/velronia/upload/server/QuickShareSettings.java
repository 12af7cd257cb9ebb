package com.velronia.upload.server;

/**
 * Settings that control the behavior of the servlet or web app
 *
 */
public interface QuickShareSettings{
	public static final String QUICK_SHARE = "isQuickShare";

	public static final String QUICK_SHARE_FOR_UPLOADS = "isQuickShareForUploads";
}
