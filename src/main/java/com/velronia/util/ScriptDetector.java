/*
 * Measures how much of a string is written in one of ten scripts by sorting each counted character
 * into its Unicode block. Callers can list the script display names with listScriptNames, then
 * pass one to getScriptPercentage, which maps it to a Script value and delegates to
 * computeScriptPercentage. That method counts every char that passes the strict filter and the
 * subset whose block belongs to the requested script, then returns an integer percentage. The
 * verbose and strict fields are per-instance switches read on every call.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;
import unnamed.LocSpag;

import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptDetector {
	/**
	 * Display names shared by listScriptNames and scriptForName; a name that is not one of these
	 * exact strings maps to no script, and its percentage is 0.
	 */
	public static final String RUSSIAN = "Russian";
	public static final String LATIN_EXTENDED = "Latin - Extended";
	public static final String INDIAN = "Indian";
	public static final String LATIN_BASIC = "Latin - Basic";
	public static final String ETHIOPIAN = "Ethiopian";
	public static final String ARABIC = "Arabic";
	public static final String CJK = "Chinese, Japanese, Korean";
	public static final String THAI = "Thai";
	public static final String HEBREW = "Hebrew";
	public static final String GREEK = "Greek";

	/** If true, the names of the character blocks are displayed **/
	boolean verbose = false;

	/** If true (the default), characters below 'A' and ^ _ ` are left out of the percentage **/
	boolean strict = true;

	/**
	 * Builds a fresh list on each call and sorts it by natural String order, so "Arabic" comes
	 * first and "Thai" last, not the order the names are added in.
	 */
	public List<String> listScriptNames() {
		List<String> list = new ArrayList<>();
		list.add(LATIN_BASIC);
		list.add(LATIN_EXTENDED);
		list.add(CJK);
		list.add(INDIAN);
		list.add(RUSSIAN);
		list.add(ARABIC);
		list.add(GREEK);
		list.add(ETHIOPIAN);
		list.add(HEBREW);
		list.add(THAI);
		Collections.sort(list);
		return list;
	}

	/**
	 * Exact, case-sensitive match against the ten display constants; name must be non-null because
	 * equals is called on it, and any other string yields null.
	 */
	private Script scriptForName(String name) {
		if (name.equals(LATIN_BASIC)) {
			return Script.LATIN_BASIC;	
		}
		if (name.equals(LATIN_EXTENDED)) {
			return Script.LATIN_EXTENDED;
		}
		if (name.equals(CJK)) {
			return Script.CJK;
		}
		if (name.equals(INDIAN)) {
			return Script.INDIAN;
		}
		if (name.equals(RUSSIAN)) {
			return Script.RUSSIAN;
		}
		if (name.equals(ARABIC)) {
			return Script.ARABIC;
		}
		if (name.equals(GREEK)) {
			return Script.GREEK;
		}
		if (name.equals(ETHIOPIAN)) {
			return Script.ETHIOPIAN;
		}
		if (name.equals(HEBREW)) {
			return Script.HEBREW;
		}
		if (name.equals(THAI)) {
			return Script.THAI;
		}
		return null;
	}

	/**
	 * An unknown script name gives 0, the same result as a string with no characters of that
	 * script.
	 */
	public int getScriptPercentage(String s, String scriptName) {
		Script script = scriptForName(scriptName);
		if (script == null) {
			return 0;
		}
		return computeScriptPercentage(s, script);
	}

	/**
	 * Given a string, and a Unicode script, returns the percentage of characters that relate to that script. 
	 * The result is a value between 0 and 100.
	 */
	public int computeScriptPercentage(final String s, Script script) {
		// Null and empty input both give 0 before any counting.
		if (s == null || s.isEmpty()) {
			return 0;
		}

		int okCount      = 0; // Count of the characters from 'A' upward, except ^ _ `
		int scriptCount  = 0; // Count of the counted characters that belong to the requested script
		int specialCount = 0; // Count of the characters below 'A' and of ^ _ `

		char[] chars = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			char c = chars[i];
			// With strict on, digits, spaces and punctuation below 'A' are dropped from both
			// counts; '[', '\', ']' and characters from 'a' upward are still counted.
			if (strict && (c < 65 || (c >= 94 && c <= 96))) { // characters below 'A' and ^ _ ` are left out of the percentage
				specialCount++;
				continue;
			}
			okCount++;
			// The block decides membership; for example, 'a' falls in BASIC_LATIN and '日' in
			// CJK_UNIFIED_IDEOGRAPHS.
			Character.UnicodeBlock block = Character.UnicodeBlock.of(chars[i]); 
			if (verbose) System.out.println(block.toString());

			// Only the branch for the requested script can raise scriptCount; characters of other
			// scripts still raise okCount and so lower the percentage.
			if (script == Script.CJK) {
				if (block == UnicodeBlock.CJK_COMPATIBILITY
						|| block == UnicodeBlock.CJK_COMPATIBILITY_FORMS
						|| block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
						|| block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
						|| block == UnicodeBlock.CJK_RADICALS_SUPPLEMENT
						|| block == UnicodeBlock.CJK_STROKES
						|| block == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
						|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
						|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
						|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
						|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C
						|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D
						|| block == UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS
						|| block == UnicodeBlock.HANGUL_SYLLABLES
						|| block == UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
						|| block == UnicodeBlock.HANGUL_JAMO
						|| block == UnicodeBlock.HANGUL_JAMO_EXTENDED_A
						|| block == UnicodeBlock.HANGUL_JAMO_EXTENDED_B
						|| block == UnicodeBlock.HIRAGANA
						|| block == UnicodeBlock.KATAKANA
				) {
					scriptCount++;
				}
			} else if (script == Script.ARABIC) {
				if (block == UnicodeBlock.ARABIC
						|| block == UnicodeBlock.ARABIC_EXTENDED_A
						|| block == UnicodeBlock.ARABIC_MATHEMATICAL_ALPHABETIC_SYMBOLS
						|| block == UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
						|| block == UnicodeBlock.ARABIC_PRESENTATION_FORMS_B
						|| block == UnicodeBlock.ARABIC_SUPPLEMENT
						) {
					scriptCount++;
				}
			} else if (script == Script.RUSSIAN) {
				if (block == UnicodeBlock.CYRILLIC
						|| block == UnicodeBlock.CYRILLIC_EXTENDED_A
						|| block == UnicodeBlock.CYRILLIC_EXTENDED_B
						|| block == UnicodeBlock.CYRILLIC_SUPPLEMENTARY
						) {
					scriptCount++;
				}
			} else if (script == Script.INDIAN) {
				if (block == UnicodeBlock.DEVANAGARI 
						|| block == UnicodeBlock.DEVANAGARI_EXTENDED
						|| block == UnicodeBlock.GUJARATI
						|| block == UnicodeBlock.TELUGU
						|| block == UnicodeBlock.MALAYALAM
						|| block == UnicodeBlock.BENGALI
						|| block == UnicodeBlock.TAMIL
						|| block == UnicodeBlock.KANNADA
						) {
					scriptCount++;
				}
			} else if (script == Script.GREEK) {
				if (block == UnicodeBlock.COPTIC
						|| block == UnicodeBlock.GREEK 
						|| block == UnicodeBlock.GREEK_EXTENDED
						) {
					scriptCount++;
				}
			} else if (script == Script.HEBREW) {
				if (block == UnicodeBlock.HEBREW) {
					scriptCount++;
				}
			} else if (script == Script.ETHIOPIAN) {
				if (block == UnicodeBlock.ETHIOPIC 
						|| block == UnicodeBlock.ETHIOPIC_EXTENDED 
						|| block == UnicodeBlock.ETHIOPIC_EXTENDED_A 
						|| block == UnicodeBlock.ETHIOPIC_SUPPLEMENT
						) {
					scriptCount++;
				}
			} else if (script == Script.THAI) {
				// Lao characters count toward the Thai result as well.
				if (block == UnicodeBlock.THAI || block == UnicodeBlock.LAO) {
					scriptCount++;
				}
			} else if (script == Script.LATIN_BASIC) {
				// LATIN_1_SUPPLEMENT is listed here and under LATIN_EXTENDED, so a character such
				// as 'é' counts toward both Latin results.
				if (block == UnicodeBlock.BASIC_LATIN
						|| block == UnicodeBlock.LATIN_1_SUPPLEMENT
						) {
					scriptCount++;
				}
			} else if (script == Script.LATIN_EXTENDED) {
				if (block == UnicodeBlock.LATIN_EXTENDED_A
						|| block == UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
						|| block == UnicodeBlock.LATIN_EXTENDED_B
						|| block == UnicodeBlock.LATIN_EXTENDED_C
						|| block == UnicodeBlock.LATIN_EXTENDED_D
						|| block == UnicodeBlock.LATIN_1_SUPPLEMENT
						) {
					scriptCount++;
				}
			}
		}

		// Logs at debug level only when no character was excluded, which in strict mode means the
		// string had no character below 'A' and no ^ _ `.
		if (specialCount == 0) {
			PerfLog.log3(PerfLog.DEBUG, this, LocSpag.decode(""));
		}
		// scriptCount never exceeds okCount, so this also returns 0 for a string made only of
		// excluded characters, before the division could see a zero divisor.
		if (scriptCount == 0) {
			return 0;
		}
		if (okCount == 0) {
			return 0;
		}
		// Integer division truncates: for "abc日本" with CJK, 2 * 100 / 5 gives 40; for 2 matches
		// out of 3, the result is 66, not 67.
		return scriptCount * 100 / okCount;
	}
}
