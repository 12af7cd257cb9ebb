/*
 * Maps a server name to its registrable domain by walking a tree of nested maps keyed by name
 * parts. The tree is decoded once from an XML classpath resource when the shared instance is
 * built. If decoding fails, the loaded flag stays false and every lookup returns null. A lookup
 * lowercases the name, splits it into parts and descends the tree from the rightmost part, keeping
 * one part beyond the deepest matching suffix.
 */
package com.velronia.tld;

import com.velronia.license.log.PerfLog;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Resolves the registrable domain of a server name using a tree of public suffixes.
 */
public class PublicSuffixList {

  private static PublicSuffixList instance = null;

  private HashMap<String, HashMap> tldTree;
  private boolean loaded;
  private void loadTable() throws IOException {

    // Any failure here, including a missing resource, is logged and swallowed, so the flag stays
    // false.
    try {
      URL url = getClass().getResource(RESOURCE_PATH);
      InputStream stream = url.openStream();
      XMLDecoder d = new XMLDecoder(new BufferedInputStream(stream));
      tldTree = (HashMap) d.readObject();
      loaded = true;
    } catch (Throwable e) {
      PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
    }

  }

  public static void main(String args[]) throws Exception {
    if (args.length < 1) {
      System.err.println(unnamed.A.F(""));
      return;
    }

    PublicSuffixList lookup = new PublicSuffixList();
    System.out.println(lookup.getDomain(args[0]));
  }

  /**
   * Consumes parts from the right end of the list. A null result means the name ran out while
   * still inside the tree, so the name is itself a suffix. An empty string tells the caller to
   * return its own part; any other result is the partial domain built so far. Example with tree
   * {c:{b:{}}}: parts [a,b,c] yield the name rebuilt from a, b and c, while [b,c] yield null.
   */
  private String resolveDomain(LinkedList<String> parts, HashMap<String, HashMap> branch) {
    if (parts.size() == 0) {
      return null;
    }
    String current = parts.removeLast();
    String domain = null;
    if (branch.get(unnamed.A.F("")) != null) {
      return "";
    } else if (branch.get(current) != null) {
      domain = resolveDomain(parts, branch.get(current));
    } else if (branch.get(unnamed.A.F("")) != null) {
      domain = resolveDomain(parts, branch.get(unnamed.A.F("")));
    } else {
      return current;
    }
    if (domain == null) {
      return null;
    } else if (domain.equals("")) {
      return current;
    }
    return domain + unnamed.A.F("") + current;
  }

  /**
   * This method resolves the 'real' or public suffix domain for the
   * provided server name.
   * @param serverName Name of the server to resolve
   * @return The computed real domain name
   */
  public String getDomain(String serverName) {
    if (!loaded) return null;
    serverName = serverName.toLowerCase();
    List<String> namePath =
       Arrays.asList(serverName.split(unnamed.A.F("")));

    return resolveDomain(new LinkedList<String>(namePath), tldTree);
  }

  /**
   * Classpath location of the effective TLD XML file.
   */
  private static final String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";
  /**
   * Creates the instance on the first call; later calls return that same instance.
   */
  public static PublicSuffixList getInstance() {
    if (instance == null) {
      instance = new PublicSuffixList();
    }
    return instance;
  }

  private PublicSuffixList() {
    try {
      loadTable();
    } catch (IOException e) {
      PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
    }
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isLoaded() {
    return loaded;
  }
}
