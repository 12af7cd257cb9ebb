/*
 * Reads header rules from a file in the configuration directory and adds each parsed rule to
 * responses as an HTTP header. getInstance makes one shared instance on first call, and its
 * constructor loads the file once. applyHeaders then reloads whenever the file's modification time
 * is later than the last successful load.
 */
package com.velronia.sradef.auth;

import com.velronia.http.client.HeaderRule;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class HeaderRules {
	
	private List<HeaderRule> headers;
	private static HeaderRules instance = null;
	private long lastLoaded = 0l;
	
	private HeaderRules () {
		headers = new ArrayList<HeaderRule>();
		loadHeaders ();
	}
	
	private File getHeaderFile (){
		return new File (AppConfig.getInstance().getConfigDir(), StringDecoder.decode(""));
	}
	
	public void applyHeaders (HttpServletResponse res){

		// Check if there are changes to the header file
		File headerFile = getHeaderFile();
		// lastLoaded starts at 0, so the first check reloads any existing file. A deleted file
		// leaves the cached rules in use.
		if (headerFile.exists() && headerFile.lastModified() > lastLoaded) {
			// loadHeaders appends, so the list is cleared first or every rule would be added
			// twice.
			headers.clear();
			loadHeaders();
		}
		
		
		for (HeaderRule h : headers) {
			// addHeader keeps any header of the same name already on the response and adds another
			// value.
			res.addHeader(h.getName(), h.getValue());
		}
	}
	
	private void loadHeaders (){
		
		File file = getHeaderFile ();
		if (file.exists()){
			List <String> lines;
			try {
				lines = FileUtils2.readLines(file);
			
				//loop over the rules and parse
				for (String line : lines) {
	
					if (line == null)
						continue;
	
					if (line.isEmpty())
						continue;
	
					if (line.trim().startsWith(StringDecoder.decode("")))
						continue;
	
					HeaderRule hr = new HeaderRule();
					if (hr.parse(line, StringDecoder.decode(""))) {
						headers.add(hr);
					}
	
					
				}
				// Set only after a successful read. On IOException it stays old, so the next call
				// reads the file again.
				lastLoaded = System.currentTimeMillis();
			} catch (IOException e) {
				PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
			}

		}
		
	}
	
	public static HeaderRules getInstance (){
		if (instance == null){
			instance = new HeaderRules ();
		}
		return instance;
	}
	
	
	
	
	
	

}
