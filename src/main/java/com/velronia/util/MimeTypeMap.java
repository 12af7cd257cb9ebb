/*
 * Maps file names to MIME types for java.net.FileNameMap callers: getContentTypeFor cuts the
 * extension out of the name with extensionOf, then lookupType consults this instance's custom
 * table before the static default table. Both lookups lower-case the suffix, and addType stores
 * lower-cased keys, so custom matching ignores case. A default entry is found only if its key was
 * inserted in lower case. Custom entries can be added or removed at run time and shadow a default
 * for the same suffix without altering it.
 */
package com.velronia.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

public class MimeTypeMap implements FileNameMap{
  /**
   * Per-instance overrides, keyed and valued in lower case by addType; checked before
   * defaultTypes, so an entry here hides the default for the same suffix.
   */
  private Hashtable<String, String> customTypes = new Hashtable<String, String>();
  
	/**
	 * Shared by every instance and writable from outside because it is public static; the static
	 * block below fills it once when the class loads. Where two puts use an equal key, the later
	 * value replaces the earlier one.
	 */
	public static Hashtable<String, String> defaultTypes = new Hashtable<String, String>(101);
	static {
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put("", unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put("", unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put("", unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), "");
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
		defaultTypes.put(unnamed.A.F(""), unnamed.A.F(""));
	}
	
	/**
	 * A custom mapping wins over a default one, and null comes back when neither table holds the
	 * suffix. The suffix must not be null, because it is lower-cased before either lookup.
	 */
	public String lookupType(String suffix){
	  String type = customTypes.get(suffix.toLowerCase());
	  if (type == null) {
	    type = defaultTypes.get(suffix.toLowerCase());
	  }
    return type;
  }

	@Override
	public String getContentTypeFor(String file) {
		// A name with no '.' before its fragment gives null here, and the method then returns null
		// without consulting either table.
		String suffix = extensionOf(file);
		if (suffix != null) {
		  return lookupType(suffix);
		}
		return null;
	}
	
  /**
   * Returns the text after the last '.' that precedes the last '#', or null if there is none.
   */
  public static String extensionOf(String filePath) {
    int stop = filePath.length();
    int tail;
    tail = filePath.lastIndexOf('#');
    // Without a '#', the backward search and the substring both run to the end of the string, so
    // "page.css" gives "css" and "file." gives an empty string.
    if (tail == -1) {
      tail = stop;
    }
    // Worked example: for "b.html#x.y" the '#' is at index 6, lastIndexOf('.', 6) searches
    // backward from there and finds index 1, so the result is substring(2, 6), "html"; the dot
    // inside the fragment is ignored.
    int point = filePath.lastIndexOf('.', tail);
    if (point != -1) {
      return filePath.substring(point + 1, tail);
    } else {
      return null;
    }
  }
  
  /*
   * Control methods for external adding and removal of custom mappings
   */
  public void addType(String suffix, String mimeType) {
    // Both parts are lower-cased, so lookupType finds this entry for any casing of the suffix and
    // returns the lower-cased MIME type. Adding the same suffix again replaces its earlier
    // mapping.
    customTypes.put(suffix.toLowerCase(), mimeType.toLowerCase());
  }
  
  public void removeType(String suffix) {
    // Only the custom entry goes; a default for the same suffix becomes visible again.
    customTypes.remove(suffix.toLowerCase());
  }
  
  public Enumeration<String> customTypeKeys() {
    // Keys come out lower-case, as addType stored them.
    return customTypes.keys();
  }
  
}
