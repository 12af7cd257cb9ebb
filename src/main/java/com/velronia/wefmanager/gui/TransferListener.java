package com.velronia.wefmanager.gui;

/**
 * Receives the choice made in a {@link CopyProgressDialog}: cancel, go on, or go on into another local folder.
 */
public interface TransferListener
{
	public void cancelTransfer();

	/**
	 * The choice to go on, in the folder first chosen.
	 */
	public void finishRefresh(boolean refreshHidden);

	/**
	 * The choice to go on into localPath instead of the folder first chosen.
	 */
	public void processDownloads(String localPath, boolean refreshHidden);
}
