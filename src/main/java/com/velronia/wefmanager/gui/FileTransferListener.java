/*
 * Callback contract for file transfers: onFileTransfer reports a file with its flags and folder,
 * shouldProceed lets the listener allow or stop one.
 */
package com.velronia.wefmanager.gui;

import java.io.File;

public interface FileTransferListener {
  
  public static final int OPTION_NONE    = 0;
  public static final int OPTION_COPY    = 1;
  public static final int OPTION_MOVE    = 2;
  public static final int OPTION_LINK    = 3;
  public static final int OPTION_CONFIRM = 4;
  
  public void onFileTransfer(File f, int fileFlags, String folder);    
  public boolean shouldProceed(File f, String sguid, String whoseShare, String ownerGuid);
  
}
