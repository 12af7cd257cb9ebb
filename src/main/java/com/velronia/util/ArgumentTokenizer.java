package com.velronia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a text into tokens at any of the given delimiter characters, like
 * StringTokenizer, but keeps all tokens for access by index. Optionally keeps
 * the empty tokens between adjacent delimiters, and treats text between quote
 * characters as one token.
 */
public class ArgumentTokenizer {

	private final String text;
	private final List<String> tokens = new ArrayList<String>();

	public ArgumentTokenizer(String text, String delims) {
		this(text, delims, false);
	}

	/**
	 * @param keepEmpty true to return an empty token between adjacent delimiters
	 */
	public ArgumentTokenizer(String text, String delims, boolean keepEmpty) {
		// Quote 0 turns quoting off.
		this(text, delims, (char) 0, keepEmpty, false);
	}

	public ArgumentTokenizer(String text, char delim, boolean keepEmpty) {
		this(text, String.valueOf(delim), keepEmpty);
	}

	/**
	 * @param quote characters between two of these stay in one token
	 * @param keepQuotes true to leave the quote characters in the token
	 */
	public ArgumentTokenizer(String text, String delims, char quote, boolean keepQuotes) {
		this(text, delims, quote, false, keepQuotes);
	}

	private ArgumentTokenizer(String text, String delims, char quote, boolean keepEmpty, boolean keepQuotes) {
		this.text = text;
		if (text == null) {
			return;
		}
		StringBuilder token = new StringBuilder();
		boolean quoted = false, started = false;
		// With delimiter ",": "a,,b" gives a and b, or a, "" and b with keepEmpty. A leading
		// delimiter yields an empty first token only with keepEmpty; a trailing one never does.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// With quote '"', the text "x,y",z gives x,y and z; an empty pair of quotes still
			// makes a token.
			if (quote != 0 && c == quote) {
				quoted = !quoted;
				started = true;
				if (keepQuotes) {
					token.append(c);
				}
			} else if (!quoted && delims.indexOf(c) >= 0) {
				if (started || keepEmpty) {
					tokens.add(token.toString());
				}
				token.setLength(0);
				started = false;
			} else {
				token.append(c);
				started = true;
			}
		}
		// An unclosed quote keeps the rest of the text in the last token.
		if (started) {
			tokens.add(token.toString());
		}
	}

	public int countTokens() {
		return tokens.size();
	}

	public int count() {
		return countTokens();
	}

	public int tokenCount() {
		return countTokens();
	}

	public int getFieldCount() {
		return countTokens();
	}

	public int getCount() {
		return countTokens();
	}

	public int getTokenCount() {
		return countTokens();
	}

	public int size() {
		return countTokens();
	}

	/**
	 * @return the token at the index, or null when there is none
	 */
	public String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : null;
	}

	public String token(int index) {
		return getToken(index);
	}

	public String tokenAt(int index) {
		return getToken(index);
	}

	public String getField(int index) {
		return getToken(index);
	}

	public String get(int index) {
		return getToken(index);
	}

	public String argument(int index) {
		return getToken(index);
	}

	/**
	 * @return the token at the index, or the default when there is none
	 */
	public String findToken(int index, String def) {
		String token = getToken(index);
		return token == null ? def : token;
	}

	/**
	 * @return the token at the index, "" when there is none, null when the text is null
	 */
	public String getPart(int index) {
		return text == null ? null : findToken(index, "");
	}

	public int getInt(int index, int def) {
		// The cast truncates: "4294967297" gives 1, not the default.
		return (int) getLong(index, def);
	}

	public long getLong(int index, long def) {
		// A missing token (null) or a non-number ends in the caught exception, and so in the
		// default.
		try {
			return Long.parseLong(getToken(index).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public Iterator<String> iterator() {
		return tokens.iterator();
	}

	public String[] tokenize() {
		return tokens.toArray(new String[tokens.size()]);
	}

	public String[] getTokens() {
		return tokenize();
	}
}
