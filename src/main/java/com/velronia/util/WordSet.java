/*
 * Holds one fixed, class-wide set of words, filled once when the class is loaded, and answers
 * exact-match membership queries against it. The static initializer first adds every word and only
 * then scans the finished set to record the length of the longest one, so getMaxLength reflects
 * all entries. All state is static, so every caller and every instance sees the same set.
 */
package com.velronia.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Fixed set of words and a method to determine whether a particular String is one of them.
 */
public class WordSet {
	/**
	 * The constructor argument only sizes the initial hash table; it does not limit how many words
	 * the set can hold or change which words match.
	 */
	private static Set<String> words = new HashSet<String>(101);
	/**
	 * Stays 0 until the static block has scanned the set.
	 */
	private static int maxLength = 0;

	static {
		// Adding a value that is already present leaves the set unchanged, so a repeated word
		// counts once.
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		words.add(unnamed.A.F(""));
		
		// Determine the maximum length of the words
		for (Iterator<String> iter = words.iterator(); iter.hasNext();) {
			final String word = iter.next();
			final int len = word.length();
			if (len > maxLength) {
				maxLength = len;
			}
		}
	}
	/**
	 * An input longer than this value can never be listed, since no word in the set exceeds it.
	 */
	public static int getMaxLength() {
		return maxLength;
	}
	
	/**
	 * Matching uses String equals through the hash set, so it is exact and case-sensitive, with no
	 * trimming or case folding.
	 */
	public static boolean isListed(final String input) {
		return words.contains(input);
	}
	
	/**
	 * Returns an iterator over the shared static set itself, in no defined order; calling remove
	 * on it changes the set for every caller and leaves maxLength unchanged.
	 */
	public Iterator<String> wordIterator() {
		return words.iterator();
	}
}
