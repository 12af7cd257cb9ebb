/*
 * Serializable upload record built on FileItem: an upload id, file name, content type, total and
 * uploaded byte counts, and an error message. Each getter returns its field as stored, except
 * getErrorMessage.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileDetails extends FileItem implements Serializable
{
    public static final int STATE_DONE = 2;
    public static final int STATE_PENDING = 1;

    public void setTotalBytes( final long totalBytes ) { this.totalBytes = totalBytes; }
    public void setErrorMessage( final String errorMessage ) { this.errorMessage = errorMessage; }
    public void setUploadedBytes( final long uploadedBytes ) { this.uploadedBytes = uploadedBytes; }
    public void setUploadId( final String uploadId ) { this.uploadId = uploadId; }
    public void setFileName( final String fileName ) { this.fileName = fileName; }
    public void setContentType( final String contentType ) { this.contentType = contentType; }

    public long getTotalBytes() { return totalBytes; }
    /**
     * A null message is replaced with a decoded default text, so callers never receive null here.
     */
    public String getErrorMessage() { if ( errorMessage == null ) return StringDecoder.decode(""); else return errorMessage; }
    public long getUploadedBytes() { return uploadedBytes; }
    public String getUploadId() { return uploadId; }
    public String getFileName() { return fileName; }
    public String getContentType() { return contentType; }

    /**
     * Both counts start at zero, and no setter here checks that the uploaded count stays within
     * the total.
     */
    protected long uploadedBytes = 0;
    protected long totalBytes = 0;

    protected String errorMessage;
    protected String fileName;
    protected String contentType;
    protected String uploadId;
}
