/*
 * Checks a password against a bit mask of rules and returns a message for the first rule it
 * breaks, or null when every enabled rule passes. The one-argument forms read the mask from an
 * integer setting that defaults to 0, and a mask of 0 enables no rule. resolve and checkPolicy
 * only forward to check.
 */
package com.velronia.sradef.build;

import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.SettingsStore;
import unnamed.StringDecoder;

public class Resolver {

	/**
	 * Bit values are upper 1, lower 2, digit 4, pattern 8, length 8 is 16, and length 12 is 32.
	 */
	final static int FLAG_DIGIT = 1 << 2;
	final static int FLAG_LENGTH_12 = 1 << 5;
	final static int FLAG_LENGTH_8 = 1 << 4;
	final static int FLAG_LOWER = 1 << 1;
	final static int FLAG_PATTERN = 1 << 3;
	final static int FLAG_UPPER = 1 << 0;
	
	/**
	 * RULES_STRONG is 1+2+4+8+32 = 47, and RULES_BASIC is 1+2+4+8+16 = 31.
	 */
	public static final int RULES_STRONG = FLAG_DIGIT | FLAG_LENGTH_12 | FLAG_LOWER | FLAG_PATTERN | FLAG_UPPER;
	public static final int RULES_BASIC = FLAG_DIGIT | FLAG_LOWER | FLAG_UPPER | FLAG_PATTERN | FLAG_LENGTH_8;
	
	public String resolve(String password) {
		return check(password);
	}

	public String checkPolicy(String password) {
		return check(password);
	}

	public String resolve(String password, int rules) {
		return check(password, rules);
	}

	public String check(String password) {
		int rules = SettingsStore.getInstance().getInt(StringDecoder.F(""), 0);
		return check(password, rules);
	}

	/**
	 * Returns true if field contains at least one upper case character. 
	 */
	private boolean containsUpper(String field) {		
		for (char c : field.toCharArray()) {
			// Only a letter that is upper case counts, so digits and symbols never satisfy this
			// check.
			if (Character.isLetter(c) && Character.isUpperCase(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if field contains at least one lower case character. 
	 */
	private boolean containsLower(String field) {
		for (char c : field.toCharArray()) {
			if (Character.isLetter(c) && Character.isLowerCase(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if field contains at least one digit. 
	 */
	private boolean containsDigit(String field) {
		for (char c : field.toCharArray()) {
			if (Character.isDigit(c)) {
				return true;
			}
			
		}
		return false;
	}
	
	public String check(String password, int rules) {
		// Length rules are checked first and handle null. Example: "Password1" has 9 characters,
		// so it fails RULES_STRONG at the length-12 check. Under RULES_BASIC it passes length,
		// upper, lower and digit, and the pattern check decides.
		if ( ((rules & FLAG_LENGTH_12) == FLAG_LENGTH_12) && (password == null || password.length() < 12)) {
			return StringDecoder.F("");
		}
		if ( ((rules & FLAG_LENGTH_8) == FLAG_LENGTH_8) && (password == null || password.length() < 8)) {
			return StringDecoder.F("");
		}
		if ( ((rules & FLAG_UPPER) == FLAG_UPPER) && !containsUpper(password)) {
			return StringDecoder.F("");
		}
		if ( ((rules & FLAG_LOWER) == FLAG_LOWER) && !containsLower(password)) {
			return StringDecoder.F("");
		}
		if ( ((rules & FLAG_DIGIT) == FLAG_DIGIT) && !containsDigit(password)) {
			return StringDecoder.F("");
		}
		if ( ((rules & FLAG_PATTERN) == FLAG_PATTERN) && !RegexUtil.find2(password, StringDecoder.F(""))) {
            return StringDecoder.F("");
		}
		// Null means every enabled rule passed.
		return null;
	}

	
}
