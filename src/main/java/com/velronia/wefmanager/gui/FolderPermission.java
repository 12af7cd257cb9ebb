/*
 * Holds one folder's name and its read and write permissions, both false until set; toString shows
 * the name through toDisplayName.
 */
package com.velronia.wefmanager.gui;

public class FolderPermission {
  
  public static final String HOME_FOLDER_LABEL = "Home Folder";
  
  private String folderName;
  private boolean allowRead;
  private boolean allowWrite;

  public void setFolderName(String folderName){
    this.folderName = folderName;
  }

  public boolean isAllowWrite(){
    return allowWrite;
  }

  public boolean isAllowRead(){
    return allowRead;
  }

  public String getFolderName(){
    return this.folderName;
  }

  /**
   * Returns null unchanged and replaces the reserved home-folder name with HOME_FOLDER_LABEL; all
   * other names pass through.
   */
  public static String toDisplayName(String n) {
    if (n == null)
      return n;
    if (n.equals("SYNAMAN_USER_HOME"))
      return HOME_FOLDER_LABEL;

    return n;
  }

  public void setAllowWrite(boolean allowWrite){
    this.allowWrite = allowWrite;
  }

  @Override
  public String toString(){
    return toDisplayName(folderName);
  }

  public void setAllowRead(boolean allowRead){
    this.allowRead = allowRead;
  }

}
