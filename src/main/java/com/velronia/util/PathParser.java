package com.velronia.util;

import static unnamed.Literals.decode;

/**
 * Converts a given text into a filter that can be used to restrict file
 * access based on the text.
 *
 * @see FileNameFilter
 */

public class PathParser {

	private String adjustPrefix(String path, Mode scope) {
		
		if(path == null) {
			return null;
		}
		
		boolean prefix = scope == Mode.ABSOLUTE || scope == Mode.UNC;
		
		if(prefix && !path.startsWith(decode("")) && !path.startsWith(decode("")) && !path.startsWith(decode("")) && !path.startsWith(decode(""))) {
			path = decode("") + path;
		}

		prefix =  scope == Mode.DIRECTORY || scope == Mode.UNC;
		if(prefix && !path.endsWith(decode(""))) {
			path = path+decode("");
		}
		
		return path;
	}

	/**
	 * Expands the tokens of the given text, adjusting each kept token as a
	 * directory path.
	 * 
	 * @param text
	 *            The text holding the paths
	 * @return The expanded text
	 */
	private String expandPaths(String text) {
		
		if(text == null) {
			return "";
		}
		
		StringBuffer buffer = new StringBuffer(text.length());
		ArgumentTokenizer tokenizer = new ArgumentTokenizer(text, decode(""));

		String token;
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			token = tokenizer.getToken(i).trim();
			if (token.endsWith("")) {
				if (buffer.length() > 0) {
					buffer.append(decode(""));
				}
				buffer.append(adjustPrefix(token.substring(0, token.length() - 1), Mode.DIRECTORY));
			}
		}

		return buffer.toString();

	}

	/**
	 * Joins the tokens of the given text that pass the suffix check.
	 * 
	 * @param text Original text
	 * @return Joined text
	 */
	private String joinLines(String text) {
		
		if(text == null) {
			return "";
		}
		
		StringBuffer buffer = new StringBuffer(text.length());
		ArgumentTokenizer tokenizer = new ArgumentTokenizer(text, decode(""));

		String token;
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			token = tokenizer.getToken(i).trim();
			if (!token.endsWith("")) {
				if (buffer.length() > 0) {
					buffer.append(decode(""));
				}
				buffer.append(token);
			}
		}

		return buffer.toString();

	}

	/**
	 * Rewrites the path text so that matching tokens end with a slash.
	 * 
	 * @param text Path text
	 * @return The same path with slashes as path separators
	 */
	private String toSlashPath(String text) {
		ArgumentTokenizer tokenizer = new ArgumentTokenizer(text, decode(""));
		StringBuffer buffer = new StringBuffer();
		String token;
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			token = tokenizer.getToken(i).trim();
			if(token.endsWith(decode(""))) {
				buffer.append(token.substring(0, token.length()-1)).append('/');
			} else {
				buffer.append(token);
			}
			if(i < (tokenizer.countTokens()-1)) {
				buffer.append(decode(""));		// No separator after the last token
			}
		}
		return buffer.toString();
	}
	
	/**
	 * <p>
     * Calls parseWithMode( ) using mode 3.
     * </p>
	 */
	public FileNameFilter parse(String text) {
		return parseWithMode(text, 3);
	}
	
	/**
	 * Builds a filter from the given text using the given mode.
	 * 
	 * @param text
	 *            The input 
     * @param scope
     *            The parse mode
	 * @return The generated filter based on the given text.
	 */	
	public FileNameFilter parseWithMode(String text, int scope) {
		
		// Use forward slashes as path separators
		text = toSlashPath(text);
			

		if (scope == 1) {
			text = joinLines(text);
		} else if (scope == 2) {
			text = expandPaths(text);
		}

		FileNameFilter filter = new FileNameFilter();
		filter.setWildcardMode(true);
		filter.setMode(scope);

		if (scope == 1 || scope == 3) {
			filter.setAcceptDirectories(true);
		}

		ArgumentTokenizer tokenizer = new ArgumentTokenizer(text, decode(""));

		String token;
		int filterCount = 0;
		for (int i = 0; i < tokenizer.countTokens(); i++) {

			token = tokenizer.getToken(i).trim();

			if (token.equalsIgnoreCase(decode(""))) {
				filter.setSkipHidden(true);

			} else if (token.equalsIgnoreCase(decode(""))) {
				filter.setFilterByAccess(true);
				
			} else if (token.startsWith(decode(""))) {
				filter.addExcludeSuffix(filter.convertPattern(adjustPrefix(token.substring(1), Mode.ABSOLUTE)));
				
			} else {
				filter.addIncludeSuffix(filter.convertPattern(token));
				filterCount++;

			}
		}

		// If no include filters are given, add a default one
		if (filterCount == 0) {
			filter.addIncludeSuffix(filter.convertPattern(decode("")));
		}

		return filter;

	}

}
