/*
 * Serializable, sortable file entry with a name, path, directory flag and index. Both constructors
 * mark the entry as a directory, so a plain file needs setDirectory(false) afterwards.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileItem implements Serializable, Comparable<FileItem> {

   protected int index;
   protected String name;
   protected boolean directory;
   protected String path;
   
   public void setPath(String path) {
      this.path = path;
   }
   
   /**
    * Builds one key per item from a decoded prefix chosen by the directory flag plus the name,
    * then compares the keys ignoring case, so sort order follows these keys; a null name is
    * appended as the four letters null.
    */
   @Override
   public int compareTo(FileItem other) {
      StringBuilder sb1 = new StringBuilder(isDirectory()? StringDecoder.decode(""): StringDecoder.decode(""));
      StringBuilder sb2 = new StringBuilder(other.isDirectory()? StringDecoder.decode(""): StringDecoder.decode(""));
      return sb1.append(name).toString().compareToIgnoreCase(sb2.append(other.name).toString());
   }
   public void setIndex(int index) {
      this.index = index;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getPath() {
      return path;
   }
   public String getName() {
      return name;
   }
   public boolean isDirectory() {
      return directory;
   }
   public void setDirectory(boolean folder) {
      this.directory = folder;
   }
   public FileItem(String name, String path){
      this.name = name;
      this.path = path;
      this.directory = true;
   }
   public FileItem(){
      this.directory = true;
   }
   public int getIndex() {
      return index;
   }
}
