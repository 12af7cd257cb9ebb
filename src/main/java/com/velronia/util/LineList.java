/*
 * Splits a text into lines once, at construction, and gives indexed access to them.
 * LineNumberReader drops the terminators, so "a\nb\n" gives two lines, "a" and "b", and an empty
 * text gives none.
 */
package com.velronia.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class LineList {
	ArrayList<String> lines = new ArrayList <String> ();
	
	private void splitLines (String text) {
		LineNumberReader lnr = new LineNumberReader (new StringReader(text));
		String line = null; 
		try {
			while ((line = lnr.readLine ()) != null) {
				lines.add(line); 
			}
		} catch (IOException e) {
			// lines read so far are kept
		}
	}
	
	/**
	 * Valid indexes run from 0 to getLineCount() - 1; ArrayList throws for any other index.
	 */
	public String getLine (int num) {
		return lines.get(num);
	}
	
	public int getLineCount () {
		return lines.size(); 
	}
	
	public LineList (String text) {
		splitLines (text);
	}
}
