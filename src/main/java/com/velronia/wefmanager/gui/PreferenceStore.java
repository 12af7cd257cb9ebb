package com.velronia.wefmanager.gui;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class PreferenceStore {

  private static PreferenceStore instance = null;

  /**
   * Removes the persistent entry file
   * @param id
   */
  public void deleteEntry(String id) {
    if(!getEntryFile(id, true).delete()){
      PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());
    }
  }

  /**
  * @return returns the directory where entries are saved
  */
  private File getStoreDirectory() {
    File dir = new File(new StringBuilder(String.valueOf(System.getProperty(StringDecoder.decode("")))).append(StringDecoder.decode(""))
        .toString());
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Saves the name/value pair into a persistent entry file
   * @param id                   Name corresponding to the text string to be saved
   * @param text                 Value of the item
   * @return                     true if the item was saved, false if it was already there
   */
  public boolean saveValue(String id, String text) {
    return writeValue(id, text, true);
  }

  private boolean writeValue(String id, String text, boolean persistValue) {

    boolean ret = true;

    if (isValueFresh(id, text, persistValue)) {
      // it exists
      return false;
    }

    File file = getEntryFile(id, persistValue);
    Properties prop = new Properties();
    prop.put(StringDecoder.decode(""), text);

    try {
      FileOutputStream fos = new FileOutputStream(file);
      prop.store(fos, "");
      fos.close();
    }
    catch (IOException ex) {
      PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).append(StringDecoder.decode(""))
          .append(ex.getMessage()).toString());
    }

    return ret;

  }

  public boolean isValueFresh(String id, String text,boolean persistent) {
    File file =  getEntryFile(id, persistent);
    if (!file.exists()) {
      return false;
    }

    if (file.exists() && file.lastModified() > System.currentTimeMillis()
        - (24 * 60 * 60 * 1000)) {
      // less than a day old, so compare the stored value
      try {
        Properties prop = new Properties();
        FileInputStream fis = new FileInputStream(file);
        prop.load(fis);
        fis.close();
        String val = prop.getProperty(StringDecoder.decode(""));
        if (!val.equals(text)) {
          return false;
        }
      }
      catch (IOException ioEx) {
        PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode(""));
        return false;
      }
    }
    else {
      return false;
    }

    return true;
  }

  /**
   * Saves the name/value pair into a temporary entry file
   * @param id                   Name corresponding to the text string to be saved
   * @param text                 Value of the item
   */
  public boolean saveTemporaryValue(String id, String text){
    return writeValue(id,text,false);
  }

  /**
   * If told to do so, deletes the named temporary entry file
   * @param function             name that corresponds to the entry to be deleted
   * @param persistent           true if the entry needs to be deleted
   */
  public void deleteIfRequested(String function, boolean persistent) {
    if(persistent){
      File f3 = getEntryFile(function,false);
      if (!f3.delete()) {
        PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(function).toString());
      }
    }

  }

  private PreferenceStore() {
  }

  public static PreferenceStore getInstance() {
    if (instance == null) {
      instance = new PreferenceStore();
    }
    return instance;
  }

  private File getEntryFile(String id, boolean persistent){
    return new File(getStoreDirectory(), new StringBuilder(String.valueOf(id)).append(persistent?StringDecoder.decode(""):StringDecoder.decode("")).toString());
  }

}
