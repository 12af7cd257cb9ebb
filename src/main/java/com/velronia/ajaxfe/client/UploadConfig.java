/*
 * Serializable bag of upload widget settings, read and written through plain getters and setters.
 * The constructor supplies the defaults. getUrl builds the upload address from baseUrl. When a
 * title is set, it also appends a token that generateToken makes from random digits, random
 * characters, a hash-based checksum and urlSuffix. Token generation writes back to urlSuffix, so
 * reading the URL can change this object.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class UploadConfig implements Serializable
{
    /**
     * Fields the constructor does not set keep Java defaults. For example, maxFiles is 0,
     * showThumbnails, allowDirectories and showProgress are false, and most strings stay null.
     */
    private boolean showSize;
    private String title;
    private boolean multipleFiles;
    private String helpText;
    private boolean showCancel;
    private String dropHint;
    private boolean showTitle;
    private String buttonLabel;
    private boolean showThumbnails;
    private int dialogWidth;
    private int visibleRows;
    private boolean resumable;
    private boolean showIcons;
    private boolean enabled;
    private boolean autoClose;
    private boolean deleted;
    private String uploadLabel;
    private boolean showHeader;
    private String titleText;
    private String dropPrompt;
    private String fileFilter;
    private boolean confirmOnRemove;
    private String urlSuffix;
    private boolean allowRetry;
    private String dropText;
    /**
     * Explicitly false, the same as the Java default, and the constructor leaves it unchanged.
     */
    private boolean allowMultiSelect = false;
    private boolean showDetails;
    private int maxFiles;
    /**
     * The setter and getter store and return the caller's array itself, so changes to it on either
     * side show through.
     */
    private String[] selectedFiles;
    private boolean allowDirectories;
    private boolean dropEnabled;
    private String baseUrl;
    private boolean showProgress;
    private boolean compactMode;
    private boolean autoUpload;
    private boolean autoStart;

    public void setSelectedFiles( final String[] files ) { this.selectedFiles = files; }
    public String[] getSelectedFiles() { return selectedFiles; }
    public boolean isEnabled() { return enabled; }
    public void setShowDetails( final boolean flag ) { this.showDetails = flag; }
    public int getDialogVisibleRows() { return visibleRows; }
    public String getUploadLabel() { return uploadLabel; }
    public boolean isMultipleFiles() { return multipleFiles; }
    public void setTitle( final String title ) { this.title = title; }
    public void setShowIcons( final boolean showIcons ) { this.showIcons = showIcons; }
    public String getTitle() { return title; }

    /**
     * A null or empty title returns baseUrl unchanged. Otherwise a decoded separator and a fresh
     * token are appended. Because the token is random, two calls with a title give different URLs.
     */
    public String getUrl()
    {
        String url = baseUrl;
        if (title != null && !title.isEmpty()) {
            url += StringDecoder.decode("") +  generateToken();
        }
        return url;
    }

    public void setShowSize( final boolean flag ) { this.showSize = flag; }
    public void setUrlSuffix( final String urlSuffix ) { this.urlSuffix = urlSuffix; }
    public void setAllowRetry( final boolean allowRetry ) { this.allowRetry = allowRetry; }
    public boolean isAllowMultiSelect() { return allowMultiSelect; }
    public void setButtonLabel( final String buttonLabel ) { this.buttonLabel = buttonLabel; }
    public boolean isShowHeader() { return showHeader; }
    public int getMaxFiles() { return maxFiles; }
    public void setCompactMode( final boolean compactMode ) { this.compactMode = compactMode; }
    public void setDropEnabled( final boolean dropEnabled ) { this.dropEnabled = dropEnabled; }
    public boolean isShowThumbnails() { return showThumbnails; }
    public void setResumable( final boolean resumable ) { this.resumable = resumable; }
    public boolean isConfirmOnRemove() { return confirmOnRemove; }
    public void setAutoStart( final boolean autoStart ) { this.autoStart = autoStart; }
    public void setDropText( final String dropText ) { this.dropText = dropText; }
    public boolean isAutoClose() { return autoClose; }
    public void setShowHeader( final boolean showHeader ) { this.showHeader = showHeader; }
    public void setMultipleFiles( final boolean multipleFiles ) { this.multipleFiles = multipleFiles; }
    /**
     * Backs getDialogVisibleRows, which the constructor defaults to 6.
     */
    public void setDialogVisibleRows( final int rows) { this.visibleRows = rows; }
    public void setAllowDirectories( final boolean allowDirectories ) { this.allowDirectories = allowDirectories; }
    public void setAllowMultiSelect( final boolean flag ) { this.allowMultiSelect = flag; }
    public void setUploadLabel( final String label ) { this.uploadLabel = label; }
    public void setDropHint( final String dropHint ) { this.dropHint = dropHint; }
    public boolean isAutoUpload() { return autoUpload; }
    public boolean isDropEnabled() { return dropEnabled; }
    public int getDialogWidth() { return dialogWidth; }

    // Random token with a checksum, appended to the URL when a title is set
    private String generateToken()
    {
        // The token alphabet is the decoded string split into characters.
        final char [] chars = StringDecoder.decode("").toCharArray();
        // Random.nextInt(Integer.MAX_VALUE) gives 0 up to Integer.MAX_VALUE - 1. The L suffix
        // makes the product long, so even the largest value, about 1.06e13, does not overflow. A
        // draw of 2 gives 9862.
        final long number = Random.nextInt(Integer.MAX_VALUE) * 4931L;
        final StringBuffer buffer = new StringBuffer();
        // This picks 20 characters, with indices from 0 to chars.length - 2 because of the bound
        // passed to nextInt.
        for (int i=0; i<20; ++i)
        {
            final int val = Random.nextInt(chars.length-1);
            buffer.append(chars[val]);
        }
        // A null suffix is turned into empty text and stored in the field, so later calls and
        // getUrl see the stored value.
        if (urlSuffix == null)
            urlSuffix = "";
        // The decoded separator and the suffix go into the buffer before hashing, so the checksum
        // covers the random characters and the suffix together.
        buffer.append(StringDecoder.decode("") + urlSuffix);
        // The token joins four parts in order: the number, the buffer, the buffer's int hashCode
        // times 4999 as a long (this can be negative), and the suffix once more.
        return "" + number + "" + buffer.toString() + "" + buffer.toString().hashCode() * 4999L + "" + urlSuffix;        
    }

    public String getHelpText() { return helpText; }
    public void setFileFilter( final String fileFilter ) { this.fileFilter = fileFilter; }
    public String getButtonLabel() { return buttonLabel; }
    public boolean isShowCancel() { return showCancel; }
    public boolean isShowSize() { return showSize; }
    public String getFileFilter() { return fileFilter; }
    public void setConfirmOnRemove( final boolean confirmOnRemove ) { this.confirmOnRemove = confirmOnRemove; }
    public boolean isAllowRetry() { return allowRetry; }
    public void setDeleted( final boolean deleted ) { this.deleted = deleted; }
    public void setHelpText( final String helpText ) { this.helpText = helpText; }
    public void setBaseUrl( final String url ) { this.baseUrl = url; }
    public void setMaxFiles( final int maxFiles ) { this.maxFiles = maxFiles; }
    public boolean isAutoStart() { return autoStart; }
    public boolean isCompactMode() { return compactMode; }
    public void setShowCancel( final boolean showCancel ) { this.showCancel = showCancel; }
    public void setShowThumbnails( final boolean show ) { this.showThumbnails = show; }
    public boolean isShowTitle() { return showTitle; }
    public boolean isShowIcons() { return showIcons; }
    public void setEnabled( final boolean enabled ) { this.enabled = enabled; }
    public void setDropPrompt( final String dropPrompt ) { this.dropPrompt = dropPrompt; }
    public void setShowProgress( final boolean showProgress ) { this.showProgress = showProgress; }
    public String getDropPrompt() { return dropPrompt; }
    public void setAutoUpload( final boolean autoUpload ) { this.autoUpload = autoUpload; }
    public String getDropHint() { return dropHint; }
    public boolean isShowDetails() { return showDetails; }
    public void setDialogWidth( final int dialogWidth ) { this.dialogWidth = dialogWidth; }
    public void setShowTitle( final boolean showTitle ) { this.showTitle = showTitle; }
    public void setTitleText( final String title ) { this.titleText = title; }
    public void setAutoClose( final boolean autoClose ) { this.autoClose = autoClose; }
    public boolean isShowProgress() { return showProgress; }
    public boolean isResumable() { return resumable; }
    public String getDropText() { return dropText; }
    public boolean isAllowDirectories() { return allowDirectories; }

    /**
     * Defaults: enabled, autoStart, autoUpload and the show flags (title, cancel, icons, size,
     * details, header) are true, and so are dropEnabled, autoClose and multipleFiles. resumable,
     * allowRetry, compactMode, confirmOnRemove and deleted are false.
     */
    public UploadConfig()
    {
        
        enabled = true;
        deleted = false;
        autoStart = true;
        
        showTitle = true;
        showCancel = true;
        autoUpload = true;
        showIcons = true;
        showSize = true;
        dropEnabled = true;
        showDetails = true;
        
        resumable = false;
        allowRetry = false;
        compactMode = false;
        showHeader = true;
        autoClose = true;
        
        // Defaults for the dialog, with width 90 and 6 visible rows. Their units are not set here.
        dialogWidth = 90;
        visibleRows = 6;
        
        confirmOnRemove = false;
        multipleFiles = true;

        // Built-in English texts for the drop area, replaceable through setDropText and
        // setDropPrompt.
        dropText = "Drag files here to upload or click the upload button to select one or more files.";
        dropPrompt = "Click the button on right to upload files";
        
    }

    public boolean isDeleted() { return deleted; }
    public String getTitleText() { return titleText; }
    
}
