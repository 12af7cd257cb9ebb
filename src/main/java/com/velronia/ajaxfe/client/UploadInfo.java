/*
 * Serializable record of a file name, a path and a count. The three-argument constructor stores
 * its index as the count. The no-argument one leaves name and path null.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class UploadInfo implements Serializable
{
    private String path;
    private String name;
    private int count = 0;
    
    public int getCount() { return count; }
    public void setCount( final int count ) { this.count = count; }
    public String getName() { return name; }
    public void setName( final String name ) { this.name = name; }
    public String getPath() { return path; }
    public void setPath( final String path ) { this.path = path; }
    public UploadInfo( final int index, final String file, final String path ) { this.name = file; this.path = path; this.count = index; }
    public UploadInfo() { this.count = 0; }
}
