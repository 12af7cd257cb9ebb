/*
 * Builds the suffix tree file that PublicSuffixList decodes. It downloads the list text, turns
 * each accepted line into a path of parts and merges the paths into nested maps. It then writes
 * the result with XMLEncoder to a file in the application data directory.
 */
package com.velronia.tld;

import com.velronia.codec.HttpClient;
import com.velronia.util.AppContext;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Main for generating the TLD Lookup file from a downloaded effective TLD list.
 */
class TldXmlGenerator {

  public static void main(String[] args) throws Exception {

    unnamed.A.F("");
    String url = unnamed.A.F("");
    String content = new HttpClient().readText(url, Charset.forName(""));
    BufferedReader b = new BufferedReader(new StringReader(content));
    String line = null;
    HashMap<String, HashMap> tree = new HashMap<String, HashMap>();
    while ((line = b.readLine()) != null) {
      if (line.startsWith(""))
        continue;
      if (line.isEmpty())
        continue;
      LinkedList<String> parts = new LinkedList<String>(Arrays.asList(line.split(unnamed.A.F(""))));
      insertPath(tree, parts);
    }
    b.close();
    File out = new File(AppContext.getInstance().getDataDirectory(), unnamed.A.F(""));
    XMLEncoder e = new XMLEncoder(
       new BufferedOutputStream(new FileOutputStream(out)));

    e.writeObject(tree);
    e.close();
    System.out.println(unnamed.A.F("") + out);
    
    System.out.println(unnamed.A.F(""));
  }

  /**
   * Inserts parts rightmost first, reusing existing branches so that shared suffixes merge. Every
   * node stores a map, even an empty one, because lookups test for non-null children. A part
   * flagged as wildcard loses its first character, gets a marker child and ends the path, so parts
   * to its left are never stored.
   */
  private static void insertPath(HashMap<String, HashMap> tree, LinkedList<String> parts) {
    String part = parts.removeLast();

    boolean wildcard = false;
    if (part.startsWith(unnamed.A.F(""))) {
      wildcard = true;
      part = part.substring(1);
    }

    HashMap<String, HashMap> branch = tree.get(part);
    if (branch == null) {
      branch = new HashMap<String, HashMap>();
      if (wildcard) {
        // signal that the previous element (our parent) should not be stripped,
        // so effectively implementing the wildcard. 
        branch.put(unnamed.A.F(""), new HashMap<String,HashMap>(0));
      }
      tree.put(part, branch);
    }
    if (wildcard == false && parts.size() > 0) {
      insertPath(branch, parts);
    }
  }
}
