/*
 * Serializable bean carrying a path, size, modification time, owner and a selected flag, with no
 * logic beyond accessors; the longs default to 0, the strings to null and the flag to false until
 * set.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileInfo implements Serializable {

   private long size;
   private long modifiedTime;  
   private String path;
   private boolean selected;
   private String owner;
   
   public void setModifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
   }

   public long getModifiedTime() {
      return modifiedTime;
   }
   
   public String getOwner() {
      return owner;
   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   public String getPath() {
      return path;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }
   
   public boolean isSelected() {
      return selected;
   }

   public long getSize() {
      return size;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setSize(long size) {
      this.size = size;
   }

}
