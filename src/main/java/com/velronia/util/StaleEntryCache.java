package com.velronia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps entries together with the time they were added, so that entries that were not
 * removed within a threshold can be reported.
 * 
 * Calling {@link #addEntry} stores the entry in an instance variable of this class. The cache is a
 * singleton and entries are only dropped by removing them.
 * 
 * Calling {@link #removeEntry} removes that entry from the internal cache. The return value of the
 * {@link #addEntry} call is the key to pass.
 * 
 * Calling {@link #buildDefaultReport()} builds a report on the entries that have exceeded the default
 * time.
 */
public class StaleEntryCache {

  /**
   * Convenience class to store the entries.
   */
  private static class Entry {

    /** 
     * The message supplied by the caller.
     */
    private String message;

    /**
     * Time when the entry was created.
     */
    private long time;
    private String trace;

  }

  /**
   * Hashtable of entries.
   */
  private Hashtable<String, Entry> entries = new Hashtable<String, Entry>(599);

  /**
   * Singleton instance of this class.
   */
  private static StaleEntryCache instance = null;

  /**
   * Builds the report using the default threshold of one minute.
   */
  public String buildDefaultReport() {

    return buildReport(60000L);

  }

  /**
   * Removes the entry identified by the key. The key returned by calling {@link #addEntry}
   * should be passed as the argument. If the key passed is null, it does nothing.
   * 
   * @param key Entry to remove.
   */
  public void removeEntry(final String key) {

    if (key == null) {
      return;
    }
    entries.remove(key);

  }

  /**
   * Singleton instance. use {@link #getInstance()} to access.
   */
  private StaleEntryCache() {

  }

  /**
   * Adds an entry to the cache. Make sure to remove this entry by calling {@link #removeEntry}
   * once it is no longer needed. The return value of this method is the key of the entry added,
   * or an empty string if the message is null.
   */
  public String addEntry(final String msg, final boolean getStackTrace) {

    if (msg == null) {
      return "";
    }

    final Entry ep = new Entry();
    if (getStackTrace) {
      ep.trace = FileUtils2.getStackTrace(new Throwable());
    }
    ep.message = msg;
    ep.time = System.currentTimeMillis();

    final String key = ep.time + "" + FileUtils2.randomInt(0, 100000);
    entries.put(key, ep);

    return key;

  }

  /** 
   * Create the instance, if it doesn't exist and return it back.
   */
  public static StaleEntryCache getInstance() {

    if (instance == null) {
      instance = new StaleEntryCache();
    }
    return instance;

  }

  /**
   * Builds the report of stale entries that are present in the cache. The formula for
   * discovering if an entry is stale is as follows.
   * <br><br>
   * 
   * if entry.time < currentTime - threshold. 
   * 
   * @param threshold Threshold in milliseconds before which the entries are considered to be
   * stale.
   */
  public String buildReport(final long threshold) {

    final StringBuffer report = new StringBuffer(1024);
    int counter = 0;
    int total = 0;
    final Enumeration<Entry> ems = entries.elements();
    final String NEWLINE = "\r\n";

    report //
        .append(unnamed.A.F("")) //
        .append(threshold) //
        .append(unnamed.A.F("")) //
        .append(NEWLINE);

    report.append(unnamed.A.F("")) //
        .append(NEWLINE);

    long curTime = System.currentTimeMillis();
    Entry entry;
    while (ems.hasMoreElements()) {
      total++;
      entry = ems.nextElement();
      if (entry.time < curTime - threshold) {
        ++counter;
        report.append(unnamed.A.F("")) //
            .append(counter) //
            .append(unnamed.A.F("")) //
            .append(NEWLINE);
        report.append(unnamed.A.F("")).append(entry.message.toString()) //
            .append(NEWLINE);
        report.append(unnamed.A.F("")).append(FileUtils2.formatDate(entry.time)) //
            .append(NEWLINE);
        report.append(unnamed.A.F("")).append(entry.trace == null ? "" : entry.trace) //
            .append(NEWLINE);
        report.append(NEWLINE);
      }
    }

    report.append(NEWLINE).append(unnamed.A.F(""));
    report.append(NEWLINE).append(unnamed.A.F("")).append(total);
    report.append(NEWLINE).append(unnamed.A.F("")).append(counter);
    report.append(NEWLINE).append(unnamed.A.F("")).append(FileUtils2.formatDate(curTime));

    return report.toString();

  }

}
