/*
 * Normalizes an input string by upper-casing it and cutting or replacing one leading prefix, then
 * looks the result up in a fixed table that maps each key to a pair of strings. Both public
 * lookups run the same two steps, stripPrefix then a map get, and differ only in which element of
 * the pair they return. The table is a static map filled by the static initializer when the class
 * loads and only read afterwards, so every call sees the same contents. A null input or a key
 * absent from the table yields null rather than an exception.
 */
package com.velronia.html.entity;

import static unnamed.StringDecoder.decode;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract with only static members, so it serves as a holder for the table and its lookups;
 * nothing here creates or needs an instance.
 */
public abstract class PrefixedLookup {

	/**
	 * Raw map from normalized key to a String array; every value put below has exactly two
	 * elements, which lookupSecond's index 1 depends on. Keys must already be in the form
	 * stripPrefix produces, or no input can reach them.
	 */
	private static Map table = new HashMap();

	// Strips a known prefix from the upper-cased value; the lookup keys are upper case
	private static String stripPrefix(String value) {
		String temp;

		// Upper-casing happens before any prefix test, so prefixes match regardless of the input's
		// case as far as toUpperCase with the default locale folds it; every prefix decoded below
		// must itself be upper case to ever match.
		temp = value.toUpperCase();

		// Branches are tried top to bottom and only the first match applies, so if one prefix were
		// the start of another, the earlier branch would win. The number passed to substring is
		// what gets removed, not the matched text, so it must equal the length of the prefixes in
		// that branch; for a 12-character input caught here the key becomes its last 7 characters.
		if (temp.startsWith(decode("")) || temp.startsWith(decode(""))) {
			temp = temp.substring(5);

		} else if (temp.startsWith(decode("")) || temp.startsWith(decode("")) || temp.startsWith(decode(""))) {
			// Three alternative prefixes share this branch and all lose the same 4 characters; an
			// input of exactly 4 characters that matches becomes the empty string, which is then
			// looked up like any other key.
			temp = temp.substring(4);

		} else if (temp.startsWith(decode("")) || temp.startsWith(decode("")) || temp.startsWith(decode(""))) {
			// Same pattern with 3 characters removed; for an 8-character match the key is
			// characters 3 through 7, five characters long.
			temp = temp.substring(3);

		} else if (temp.startsWith(decode(""))) {
			temp = temp.substring(2);

		} else if (temp.startsWith(decode(""))) {
			// This 8-character removal is reached only when none of the earlier, shorter prefixes
			// matched the input.
			temp = temp.substring(8);

		} else if (temp.startsWith(decode(""))) {
			// Unlike the other branches this one rewrites rather than drops the prefix: the first
			// 4 characters are replaced by a decoded string, so the key's length changes by that
			// string's length minus 4.
			temp = decode("") + temp.substring(4);
		}
		// With no matching prefix the upper-cased input is returned whole and used as the key.
		return temp;
	}

	/**
	 * Returns element 0 of the pair for the normalized value, or null for null input or an unknown
	 * key.
	 */
	public static String lookupFirst(String value) {
		// This local shadows the static field of the same name, which is why the map is reached
		// through the class name below.
		String table[] = null;

		if (value == null) {
			return null;
		}
		// Normalization must come before the get, since keys are stored only in stripped
		// upper-case form; looking up the raw input would miss entries.
		value = PrefixedLookup.stripPrefix(value);
		table = (String[]) PrefixedLookup.table.get(value);
		// Only the String element is handed back, never the stored array, so callers cannot change
		// the table through this method.
		return (table == null) ? null : table[0];

	}

	/**
	 * Mirror of lookupFirst that returns element 1; both keep the same null check and
	 * normalization, so a key found by one is found by the other.
	 */
	public static String lookupSecond(String value) {
		String table[] = null;

		if (value == null) {
			return null;
		}
		value = PrefixedLookup.stripPrefix(value);
		table = (String[]) PrefixedLookup.table.get(value);
		// Index 1 exists for every array put below; an entry built with a single element would
		// make this throw ArrayIndexOutOfBoundsException instead of returning null.
		return (table) == null ? null : table[1];
	}

	static {
		// Runs once at class load, before any lookup can execute, so the two readers never see a
		// partly filled table. HashMap.put replaces the value for a key already present, so where
		// two lines use the same key the later line's pair is the one kept.
		table.put("",	new String[] { "", "" });
		table.put("",new String[] { "", "" });
		table.put(decode(""),	new String[] { "", "" });
		table.put(decode(""),	new String[] { "", "" });
		table.put(decode(""),	new String[] { "", "" });
		table.put(decode(""),	new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put("",	new String[] { "", "" });
		table.put("",	new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put("",	new String[] { "", "" });
		table.put("",	new String[] { "", "" });
		table.put("",	new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		table.put(decode(""),new String[] { "", "" });
		// From here the second element of each pair goes through decode while the first stays a
		// literal; lookupSecond returns the decoded string for these keys.
		table.put("",	new String[] { "", decode("") });
		table.put(decode(""),	new String[] { "", decode("") });
		table.put(decode(""),new String[] { "", decode("") });
		table.put("",new String[] { "", decode("") });
		table.put(decode(""),new String[] { "", decode("") });
		table.put(decode(""),new String[] { "", decode("") });
		table.put(decode(""),new String[] { "", decode("") });
		table.put(decode(""),new String[] { "", decode("") });
		// From this line on both elements of each pair are decoded, so lookupFirst and
		// lookupSecond alike return decoded text for these keys.
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),	new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		// This key is a literal rather than decoded; like every key it must already be in stripped
		// upper-case form to be reachable.
		table.put("", new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""),new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		table.put(decode(""), new String[] { decode(""), decode("") });
		// Last of 187 puts; the table holds at most that many keys, fewer if any keys repeat. New
		// entries belong in this block so they exist before the first lookup runs.
		table.put(decode(""), new String[] { decode(""), decode("") });
	}
}
