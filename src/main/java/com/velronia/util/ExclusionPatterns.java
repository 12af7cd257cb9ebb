/*
 * Builds one regular expression from two rule files and uses it to pull matching substrings out of
 * URLs. getInstance creates the single instance lazily. The constructor feeds both files through
 * appendRules into one shared StringBuilder, then compiles the result. findMatches runs that
 * compiled pattern over a given string.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class ExclusionPatterns {
    private static ExclusionPatterns instance = null;
    private String baseDir = ""; 
	private Pattern pattern = null;
    
    private String readFile (String path, File ignoreFile) {
		return FileUtils2.readText (path, ignoreFile);
    }

    private String resolvePath (String fileName) throws IOException {
    	String property = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    	return StringDecoder.decode("") + property + fileName;
    }
    
    private boolean loaded = false; 
    
	public boolean isLoaded () {
		return loaded;
	}
	
    private ExclusionPatterns () {
    	StringBuilder result = new StringBuilder(); 
		// baseDir is still "" at this point. A File with an empty parent resolves the child
		// against a system-dependent default directory.
		File includeFile = new File (baseDir, StringDecoder.decode(""));
		File excludeFile = new File (baseDir, StringDecoder.decode(""));
		try {
			appendRules (resolvePath(StringDecoder.decode("")), result, includeFile);
			appendRules (resolvePath(StringDecoder.decode("")), result, excludeFile);
			// If reading or compiling throws, the error is logged and pattern stays null.
			// findMatches needs a compiled pattern, so it cannot be used in that case.
			pattern = Pattern.compile(result.toString());
			// loaded is true only if at least one rule line was appended from either file.
			loaded = result.length() > 0;
		} catch (Throwable e) {
			PerfLog.log (PerfLog.ERROR, this, StringDecoder.decode("")  + e.getMessage());
		}	
    }
    
    public void setBaseDir (String baseDir) {
    	this.baseDir = baseDir; 
    }
    
    public static ExclusionPatterns getInstance () {
    	if (instance == null) {
    		instance = new ExclusionPatterns (); 
    	}
    	return instance; 
    }
    
    /**
     * Reads one rule file and appends its rules to result. Blank lines, lines starting with the
     * fixed prefix, and lines without ';' are skipped. Only the text before the first ';' is used.
     */
    private void appendRules (String resolvePath, StringBuilder result, File file) throws IOException {
    	String text = readFile (resolvePath, file); 
		Pattern p = Pattern.compile(StringDecoder.decode(""));
		Matcher m = p.matcher("");
		LineNumberReader lnr = new LineNumberReader(new StringReader(text));
		String line = null; 
		while ((line = lnr.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue; 
			}
			if (line.startsWith(StringDecoder.decode(""))) {
				continue;
			}
			final int INDEX = line.indexOf(';');
            if (INDEX < 0) {
                continue; 
            }
            String candidate = line.substring(0, INDEX);
            // result is shared across both files, so the separator goes before every rule except
            // the very first one overall, including the first rule of the second file.
            if (result.length() > 0) {            
                result.append(StringDecoder.decode(""));
            }
			// The one matcher is reset onto each candidate instead of being created again per
			// line. When the fixed pattern finds a match, its two groups are wrapped in fixed
			// text.
			if (m.reset(candidate).find()) {
				String key = m.group(1);
				String value = m.group(2);
				result.append(StringDecoder.decode("")).append(key).append(StringDecoder.decode(""));
				result.append(StringDecoder.decode("")).append(value).append(StringDecoder.decode(""));
			} else {
				// Scanner splits on whitespace by default, so a candidate like "a b" adds two
				// wrapped terms, "a" and "b".
				Scanner scanner = new Scanner(candidate); 
				while (scanner.hasNext()) {
					String term = scanner.next();
					result.append(StringDecoder.decode("")).append(term).append(StringDecoder.decode(""));
				}
				scanner.close();
			}
		}
		lnr.close();
	}

    /**
     * Collects every non-overlapping match, in order of position. A URL with no match gives an
     * empty collection.
     */
    public Collection<String> findMatches (String url) {
		Collection<String> result = new ArrayList<String> ();
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			result.add(matcher.group());
		}
		return result; 	
	}	
}
