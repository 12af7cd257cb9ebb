/*
 * Serializable value object pairing a path with an array of names and a truncated flag, set and
 * read through plain accessors; the names array is stored and returned as the same reference, so a
 * change made through either side is seen by both.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class DirectoryListing implements Serializable {

   private String path;
   private String[] names;
   private boolean truncated;
   
   public void setNames(String[] names) {
      this.names = names;
   }

   public String[] getNames() {
      return names;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setTruncated(boolean truncated) {
      this.truncated = truncated;
   }

   public boolean isTruncated() {
      return truncated;
   }
}
