package com.velronia.util;

import com.velronia.license.log.PerfLog;
import com.velronia.server.http.util.FileNameUtil;
import com.velronia.cache2.PatternMatcher;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HitLimiter {
  private String filePath;
  private int limit;
  private Set<String> entries;
  
  /**
   * Entries containing a '/' that are also matched as patterns.
   */
  private List<String> prefixes;
  private Hashtable<HitKey, Integer> counts;
  private static HitLimiter me = null;

  /**
   * Stored suffixes. A name ending with one of them is never added to the list.
   */
  private ConfigBase store;
  
  public List<String> listCounts() {
    List<String> ret = new ArrayList<String>();
    Enumeration<HitKey> keys = counts.keys();
    while(keys.hasMoreElements()) {
      HitKey key = keys.nextElement();
      String value = key.toString() + unnamed.A.F("") + counts.get(key);
      ret.add(value);
    }
    return ret;
  }

  public int hit(String key, HitType hitType) {
    return hit(key, hitType, null);    
  }
  

  /**
   * Returns <code>true</code> if the name has suffix somewhere in the suffix list. 
   * Otherwise the method returns <code>false</code>.
   */
  private boolean isStored(String name) {
    String fileName = FileNameUtil.lookupName(name);
    for(Iterator<String> i = store.listEntries(false).iterator(); i.hasNext(); ) {
      String stat = i.next();
      if (fileName.endsWith(stat)) {
        PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + name + unnamed.A.F("") + fileName);
        return true;
      }
    }    
    return false;
  }
  
  public static HitLimiter getInstance() {
    if (me == null) {
      me = new HitLimiter();
    }
    return me;
  }
  
  private HitLimiter() {
    entries = new HashSet<String>();
    prefixes = new ArrayList<String>();
    counts = new Hashtable<HitKey, Integer>();
    
    limit = Integer.parseInt(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
    filePath = "" + FileUtils2.baseDir + unnamed.A.F("");
    
    store = new ConfigBase(false, false, false) {
      
      @Override
      protected File getConfigFile() {
        return new File("", unnamed.A.F(""));
      }
    };

    loadEntries();
    
    PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + entries.size());
  }


  /**
   * Returns an iterator for the list of entries.
   * The iteration order may be random or sorted
   * @param sorted Specifies whether the list should be sorted.
   * @return The Iterator for the list of entries.
   */
  public Iterator<String> entries(boolean sorted) {
    if (!sorted) {
      return entries.iterator();
    }
    List<String> lst = new ArrayList<String>();
    lst.addAll(entries);
    Collections.sort(lst);
    return lst.iterator();
  }

  /**
   * Returns <code>true</code> if the name has been listed
   */
  public boolean isListed(String name) {
    boolean found = entries.contains(name);
    if (!found) {
      // Check the prefixes
      for(Iterator<String> i = prefixes.iterator(); i.hasNext();) {
        String prefix = i.next();
        if (PatternMatcher.matchesHost(name, prefix)) {
          found = true;
          break;
        }
      }
    }
    
    if (found) {
      PerfLog.log3(PerfLog.DEBUG, unnamed.A.F(""), name);
    }
    return found;
  }
  
  
  /** Why PageDispatcher records a hit. */
  public enum Reason {
    MISSING_PAGE
  }

  /** Counts a hit for a reason, as a hit of the first hit type. */
  public int record(String name, Reason reason, String suffix) {
    return hit(name, HitType.values()[reason.ordinal()], suffix);
  }

  /**
   * A hit on the name as of the specific hit type. 
   * @param name Name to count
   * @param suffix Specifies the optional suffix that is added to the log message
   * @return The number of times this name has been hit, or -1 if the feature is disabled or the name is excluded
   */
  public int hit(String name, HitType hitType, String suffix) {
    if (!System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""))) {
      return -1;  // The feature is disabled
    }   
    
    if (ExcludeList.getInstance().containsMatch(name)) {
      return -1;  // The name is excluded from counting
    }   
    
    HitKey hitKey = new HitKey(name, hitType);
    
    Integer times = counts.get(hitKey);
    if (times == null || times == 0) {
      times = 1;
      counts.put(hitKey, times);
    } else {
      times++;
      counts.put(hitKey, times);
    }
    
    if (times > limit) {
      if (!entries.contains(name)) { // Don't generate the error multiple times after the limit has been reached
        if (System.getProperty(unnamed.A.F(""), "").equalsIgnoreCase(unnamed.A.F(""))){
          PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + name + unnamed.A.F("") + times + unnamed.A.F("") + hitType + unnamed.A.F("") + (suffix == null ? "" : suffix));
        } else {
          PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + name + unnamed.A.F("") + times + unnamed.A.F("") + hitType);
        }
        if (!isStored(name)) {
          add(name);
        } else {
          // Do not add to the list if the pattern is stored,
          // but reset the counter instead
          counts.remove(hitKey);
        }
      }
    }
    
    return times;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
  
  public int loadEntries() {
    entries = new HashSet<String>();
    File file = new File(filePath);
    if (!file.exists()) {
      return -1;
    
    }try {
      FileReader fr = new FileReader(file);
      LineNumberReader reader = new LineNumberReader(fr);
      String line = null;
      while((line = reader.readLine()) != null) {
        if (line.trim().startsWith(unnamed.A.F(""))) continue;
        if (line.trim().length() == 0) continue;

        line = line.trim();
        entries.add(line);
        
        if (line.indexOf('/') > 0) {
          prefixes.add(line);
        }
      }
      fr.close();
    } catch(IOException e) {
      PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
    }
    
    return entries.size();
  }
  
  /**
   * Returns the different types described in the object as human readable strings
   */
  public String describeTypes() {
    StringBuffer sb = new StringBuffer();
    sb.append(unnamed.A.F("")).append(HitType.c.ordinal()).append("\r\n");
    sb.append(unnamed.A.F("")).append(HitType.B.ordinal()).append("\r\n");
    sb.append(unnamed.A.F("")).append(HitType.F.ordinal()).append("\r\n");

    sb.append(unnamed.A.F("")).append(HitType.d.ordinal()).append("\r\n");
    sb.append(unnamed.A.F("")).append(HitType.C.ordinal()).append("\r\n");

    sb.append(unnamed.A.F("")).append(HitType.G.ordinal()).append("\r\n");
    sb.append(unnamed.A.F("")).append(HitType.I.ordinal()).append("\r\n");
    
    return sb.toString();
  }
  
  public void add(String name) {
    if (name == null) return;
    entries.add(name);
  }
  
  /**
   * Removes all entries associated to the supplied name
   */
  public boolean remove(String name) {
    List<HitKey> keys = new ArrayList<HitKey>();
	  Enumeration<HitKey> keysEnum = counts.keys();
	  while (keysEnum.hasMoreElements()) {
	    HitKey key = keysEnum.nextElement();
	    if (key.key.equals(name)) {
	      keys.add(key);
	    }
	  }
	  for(Iterator<HitKey> i = keys.iterator(); i.hasNext(); ) {
	    HitKey key = i.next();
	    counts.remove(key);
	  }
	  return entries.remove(name); 
  }

  /**
   * Counter key made of a name and a hit type.
   */
  private static class HitKey {
    HitType type;
    String key;

    HitKey(String key, HitType type) {
      this.key = key;
      this.type = type;
    }

    @Override
    public int hashCode() {
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return key + "" + type.ordinal();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof HitKey) {
        HitKey other = (HitKey) obj;
        if (type == other.type && key.equals(other.key)) {
          return true;
        }
        return false;
      }
      return false;
    }
  }
  
}
