/*
 * Serializable row of file metadata, holding name, size, owner, group and hidden, directory,
 * read-only and selected flags, set and read through accessors, plus one formatting method that
 * renders the size field as a date.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

import unnamed.StringDecoder;

public class FileDetails2 implements Serializable {
   
   private boolean hidden;
   private boolean directory;
   private boolean selected;
   private boolean readOnly;
   private String owner;
   private String group;
   private long size;
   private String name;
   
   public FileDetails2 () {
   }

   public void setDirectory(boolean directory) {
      this.directory = directory;
   }

   public void setSize(long size) {
      this.size = size;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean isReadOnly() {
      return readOnly;
   }
   public String getOwner() {
      return owner;
   }
   public boolean isHidden() {
      return hidden;
   }
   public boolean isSelected() {
      return selected;
   }
   public long getSize() {
      return size;
   }
   public String getGroup() {
      return group;
   }
   public void setOwner(String owner) {
      this.owner = owner;
   }
   public boolean isDirectory() {
      return directory;
   }
   public void setSelected(boolean selected) {
      this.selected = selected;
   }
   public void setGroup(String group) {
      this.group = group;
   }
   /**
    * Treats size as milliseconds since the epoch and formats it with GWT's long date pattern for
    * the current locale. Zero or negative values return the decoded constant instead, so no Date
    * is built from them.
    */
   public String getFormattedDate() {
      if (size <= 0)
         return StringDecoder.decode("");
      Date date = new Date(size);
      return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG).format(date);
   }
}
