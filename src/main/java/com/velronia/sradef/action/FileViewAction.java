/*
 * Serves a fixed directory of files: one value of a request parameter shows the tail of a single
 * named file, and any other value, or none, lists the directory. viewFile reads the file name,
 * search term and line option from the request and passes them to readFileContent, which either
 * returns the text from TailReader or falls back to the listing. listFiles2 keeps only names
 * ending in a fixed suffix and sorts them ignoring case before forwarding.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.util.FileUtils2;
import com.velronia.util.TailReader;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileViewAction extends BaseServlet {

	@Override
	public boolean process() {

		String action = request.getParameter (StringDecoder.decode(""));
		if (action != null && action.equals (StringDecoder.decode(""))) {
			viewFile ();
		}
		else {
			listFiles2 ();
		}
		// Both branches return false.
		return false;
	}
	
	/**
	 * Returns null if the file does not exist.
	 */
	private String readFileContent (String fileName, int options, String searchTerm) {
		// The file name is resolved against a fixed base directory, not the working directory.
		File file = new File (StringDecoder.decode(""), fileName);
		// Reject names that leave the directory
		if (fileName.indexOf ('/') >= 0 || fileName.indexOf ('\\') >= 0 || fileName.equals ("..") || !file.exists ()) {
			// A rejected or missing name sets an attribute and shows the listing instead, so the
			// caller gets null and must not forward again.
			request.setAttribute ("", StringDecoder.decode(""));
			listFiles2 ();
			return null;
		}
		else {
			return new TailReader (file).readTail (options, searchTerm, false);
		}	
	}
	
	private void viewFile () {
		String logFileName = request.getParameter (StringDecoder.decode (""));
		String searchTerm = request.getParameter (StringDecoder.decode (""));
		String options = request.getParameter (StringDecoder.decode (""));
		// The value 200 is the fallback handed to parseIntOrDefault for the option that goes to
		// readTail.
		int parsedOptions = FileUtils2.parseIntOrDefault (options, 200);
		
		// Read the file Content
		String content = readFileContent (logFileName, parsedOptions, searchTerm);
		// Null means readFileContent has already forwarded to the listing.
		if (content != null) {
			forwardToView (content);
		}
	}
	
	private void listFiles2 () {
		File file = new File (StringDecoder.decode(""));
		File files[] = file.listFiles ();
		// Capacity is sized for every entry, though the filter may keep fewer.
		List<File> list = new ArrayList<> (files.length);
		
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName ().endsWith (StringDecoder.decode(""))) {
				list.add (files[i]);
			}
		}
		// sort
		Collections.sort (list, new Comparator<File> () {
			@Override
			public int compare (File o1, File o2) {
				// Lowercasing keeps "alpha" before "Beta"; plain compareTo would put "Beta" first
				// because uppercase letters sort lower.
				return o1.getName ().toLowerCase ().compareTo (o2.getName ().toLowerCase ());
			}
		});
		request.setAttribute (StringDecoder.decode(""), list);
		forward (StringDecoder.decode (""));
	}
}
