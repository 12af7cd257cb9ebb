package com.velronia.util;

/**
 * The writing systems that ScriptDetector counts characters of.
 */
public enum Script {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	LATIN_BASIC, LATIN_EXTENDED, GREEK, RUSSIAN, HEBREW, ARABIC, INDIAN, THAI, CJK, ETHIOPIAN
}
