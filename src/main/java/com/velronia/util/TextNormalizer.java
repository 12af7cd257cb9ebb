/*
 * Cleans text toward plain ASCII. stripDiacritics decomposes the text with Unicode NFD, maps Ł and
 * ł to L and l by hand, and removes every match of a fixed pattern. requireAscii runs
 * stripDiacritics and rejects any result that still has a non-ASCII character.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;

import java.text.Normalizer;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

// ==================================
// Applies data cleansing rules to text
// ==================================

public class TextNormalizer {
	public static final String EMPTY = ""; 
	
	/**
	 * Returns null for null input. Otherwise it returns the stripped text, or throws
	 * CodedException carrying the original input when a character remains above 0x7F (127, the
	 * last 7-bit ASCII code).
	 */
	public String requireAscii (String inStr) throws CodedException {
		if (inStr == null) {
			return null; 
		}
		String out = stripDiacritics(inStr);
		for (final char ch : out.toCharArray()) {
		   if (ch > 0x7F) {
			   throw new CodedException (StringDecoder.decode("") + inStr);
		   }
		}		
		return out; 
	}
	
	// Ł and ł are not decomposed by NFD, so they are replaced by hand
	private static void replacePolishLetters (StringBuilder sb) {
		// Deleting and then inserting at i keeps the length unchanged, so i and the loop bound
		// stay valid. For example, "Łz" becomes "Lz".
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\u0141') {
				sb.deleteCharAt(i);
				sb.insert(i, 'L');			
			} else if (sb.charAt(i) == '\u0142') {
				sb.deleteCharAt(i);
				sb.insert(i, 'l');			
			}
		}
	}
	
	public String stripDiacritics (String inStr) {
		if (inStr == null) {
			return null; 
		}
		Pattern PATTERN = Pattern.compile(StringDecoder.decode(""));
		// NFD splits a precomposed letter into a base letter plus separate mark characters; for
		// example, é becomes e followed by U+0301.
		StringBuilder sb = new StringBuilder(Normalizer.normalize(inStr, Normalizer.Form.NFD));
		replacePolishLetters(sb);
		// Every match of PATTERN in the decomposed, Polish-mapped text is removed, and the rest is
		// returned unchanged.
		return PATTERN.matcher(sb).replaceAll(EMPTY);				
	}
}
