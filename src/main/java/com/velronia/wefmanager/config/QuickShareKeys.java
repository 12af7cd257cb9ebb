/*
 * Holds four string keys as interface constants, so any implementing class can use them
 * unqualified.
 */
package com.velronia.wefmanager.config;

public interface QuickShareKeys {

	public final static String newsHasBeenDisplayed = "NewsHassBeenDisplayed" ;
	public final static String qsFolderNameForUpload = "QSFolderName4Upload" ;
	public final static String inhouseUserUploadingFileForQs = "InhouseUserUploadingFileForQS" ;
	public final static String qsPubLinkHolder = "QSPubLinkHolder" ;
}
