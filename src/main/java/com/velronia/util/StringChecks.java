package com.velronia.util;

/**
 * Conducts test regarding Strings
 */

public class StringChecks {

  public StringChecks() {
    super();
  }

  /**
   * Cleans the supplied string with HtmlDocument. A null string stays null.
   * 
   * @param in
   * @return
   */
  public String sanitize(String in) {
    if (in == null) {
      return null;
    }
    return HtmlDocument.clean(in);
  }

  /**
   * Returns false for null or if the string contains ASCII punctuation other
   * than &amp;, ', ?, @, _ and `.
   * 
   * @param in
   * @return
   */
  public boolean isSafeName(String in) {
    if (in == null) {
      return false;
    }
    char[] data = in.toCharArray();
    char c;
    for (char element : data) {
      c = element;

      if (c >= (char) 33 && c <= (char) 37) {
        return false;
      }

      if (c >= (char) 40 && c <= (char) 47) {
        return false;
      }

      if (c >= (char) 58 && c <= (char) 62) {
        return false;
      }

      if (c >= (char) 91 && c <= (char) 94) {
        return false;
      }

      if (c >= (char) 123 && c <= (char) 126) {
        return false;
      }

    }
    return true;
  }

  /**
   * Checks whether the supplied string contains either of two fixed markers.
   * 
   * @param in
   * @return
   */
  public boolean hasMarker(String in) {
    if (in == null) {
      return false;
    }
    if (in.indexOf(unnamed.A.F("")) >= 0) {
      return true;
    }

    if (in.indexOf(unnamed.A.F("")) >= 0) {
      return true;
    }

    return false;
  }
}
