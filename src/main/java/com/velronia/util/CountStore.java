package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps track of counts of any entity. The counts are saved to a file every
 * ten minutes and when the JVM shuts down.
 * <p>
 * 
 * <h1>Thread Safety</h1>
 * <p>
 * 
 * If a store is to be updated it is better to invoke the following methods
 * which are automatically thread safe.
 * 
 * Call getInstance();
 * increment(String key);
 */

public class CountStore {

  private String filePath;
  private Hashtable<String, Integer> counts;
  long saveInterval = (1000 * 60 * 10); // Every 10 minutes
  private static CountStore instance = null;

  /**
   * Lists the counts on the console and lets the user raise them
   * @param args
   */
  public static void main(String[] args) {
    
    List<String> list = getInstance().getKeys();
    while (true) {
      
      /* Display directions */
      System.out.println(unnamed.A.F(""));
      /* List out all the keys */
      for (int i = 0; i < list.size(); i++) {
        System.out.println(list.get(i) + unnamed.A.F("") + getInstance().getCount(list.get(i)));
      }
      System.out.println(unnamed.A.F(""));
      
      /* Get input */
      String type = FileUtils2.prompt(unnamed.A.F(""), unnamed.A.F(""));
      if (type.equalsIgnoreCase(unnamed.A.F(""))) {
        break;
      }
      
      String val = FileUtils2.prompt(unnamed.A.F(""), "");
      try {
        int newVal = Integer.parseInt(val);
        getInstance().raiseCount(type, newVal);
      } catch (Exception e) {
        System.out.println(unnamed.A.F(""));
        break;
      }
    }

    System.out.println(unnamed.A.F(""));
    System.exit(0);
  }

  // Register a shutdown hook so that things are properly saved when the JVM dies
  private void registerShutdownHook() {
    Runnable r = new Runnable() {
      public void run() {
        save();
        
      }};
    Runtime.getRuntime().addShutdownHook(new Thread(r));
  }
  
  /**
   * 
   * @return A list of the keys in the store
   */
  public List<String> getKeys() {
    List<String> keys = new ArrayList<String>();
    Enumeration<String> e = counts.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement().toString();
      keys.add(key);
    }
    
    return keys;    
  }
  /**
   * @return
   */
  public static CountStore getInstance(String filePath) {
    if (instance == null) {
      instance = new CountStore(filePath);
    }
    return instance;
  }

  public int getCount(String key) {
    Integer current = counts.get(key);
    if (current == null) {
      return 0;
    }
    return current;
  }

  /**
   * @return
   */
  public static CountStore getInstance() {
    if (instance == null) {
      instance = new CountStore();
    }
    return instance;
  }

  /**
   * Raise the count value for the supplied key.
   * 
   * This method does not increment the count. A count is saved. If the new
   * value supplied is greater than the previously saved value, the previous
   * value is overwritten. But if the new value is lesser than the previously
   * saved value, a NO OP would take place.
   * 
   * @param key
   * @param value
   */
  public synchronized void raiseCount(String key, int value) {

    // At the begining, most counts won't exist....
    Integer current = counts.get(key);
    if (current == null) {
      current = new Integer(value);
      counts.put(key, current);
      return;
    }
    
    if (current < value) {
      int val = value;
      if (value > Integer.MAX_VALUE-2) {
        val = 1;
      }
      counts.put(key, new Integer(val));
    }
  }

  private void startAutoSave() {
    Runnable r = new Runnable() {
      public void run() {
        try {
          while (true) {
            Thread.sleep(saveInterval);
            save();
          }
        } catch (InterruptedException e) {
          // Stop saving when interrupted
        }
      }};
    new Thread(r).start();
    }
  

  private void load() {

    startAutoSave();
    
    /* Register shutdown hook so that we can make sure that things get saved to disk */
    registerShutdownHook();

    /* Start with an empty store when there is no file yet */
    File fil = new File(filePath);
    if (!fil.exists()) {
      counts = new Hashtable<String, Integer>(11);
      return;
    }

    Object o;
    try {
      o = FileUtils2.loadObject(false, fil.getAbsolutePath());
      counts = (Hashtable<String, Integer>) o;
      if (counts == null) {
        PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + filePath + unnamed.A.F(""));
        fil.delete();
        counts = new Hashtable<String, Integer>(11);
      }
    } catch (IOException e) {
      PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
      counts = new Hashtable<String, Integer>(11);
    } catch (ClassNotFoundException e) {
      PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
      counts = new Hashtable<String, Integer>(11);
    } catch (Exception e) {
      PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
      counts = new Hashtable<String, Integer>(11);
    }
  }

  /**
   * Asks the store to persists data to the file on the disk. This is also done
   * during shutdown.
   * @return
   */
  public synchronized boolean save() {
    try {
      FileUtils2.saveObject(false, counts, filePath);
      return true;
    } catch (IOException e) {
      PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
    } catch (Exception e) {
      PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage());
    }

    return false;
  }

  private CountStore(String filePath) {
    this.filePath = filePath;
    load();
  }

  private CountStore() {
    this.filePath = "";
    load();
  }

  /**
   * Sets the count of the named key. If the supplied value is same as the
   * existing value, no change is made. But if it is different, a replacement is
   * done with the supplied value.
   * 
   * @param key
   * @param value
   */
  public synchronized void setCount(String key, int value) {
    

    // At the beginning, most counts won't exist....
    Integer current = counts.get(key);
    if (current == null) {
      current = new Integer(value);
      counts.put(key, current);
      return;
    }

    counts.put(key, new Integer(value));
  }

  /**
   * This method is used to increment a named count. This is thread safe. In
   * other words it is possible for multiple threads to call this method 
   * to increment a a count in a single store object 
   * 
   * @param key
   * @return The new count
   */
  public synchronized int increment(String key) {

    // At the begining, most counts won't exist....
    Integer current = counts.get(key);
    if (current == null) {
      current = new Integer(1);
      counts.put(key, current);
      return 1;
    }
    
    int newCount = current + 1;
    if (newCount > Integer.MAX_VALUE-2) {
      newCount = 1;
    } 
    counts.put(key, new Integer(newCount));
    return newCount;
  }
}
