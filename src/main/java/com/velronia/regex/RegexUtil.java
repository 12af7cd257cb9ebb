package com.velronia.regex;

import com.velronia.common.util.RegexCache;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Represents a collection of regular expression helper functions
 */
public class RegexUtil {
	private static final String LOGGER_NAME = "com.velronia.k.e.f.C";
	
	
	
	/**
	 * Finds all matches of the given pattern (case insensitive) in the given string 'text' 
	 * and returns the number of matches found. The matches are placed in the 
	 * structure 'list' 
	 *  
	 * @param text cannot be null
	 * @return the total number of matches found, or -1 on error
	 */
	public static int findAll(String text, String regExp, List<RegexMatch> list) {
		// Safety check
		if (list == null) {
			PerfLog.log(PerfLog.ERROR, LOGGER_NAME, unnamed.A.F(""));
			return -1;
		}
		
		String regexId = RegexCache.getInstance().acquire(unnamed.A.F("") + regExp, false);

		try {
			Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(text );
			
			int matchNumber = 0;
		    while( m.find() ) {
				
				RegexMatch match = new RegexMatch(m.start(), m.end(), text.substring(m.start(), m.end()));
				for (int k = 0; k <= m.groupCount(); k++) {
					String str = m.group(k);
					match.addGroup(str);
				}
		    	matchNumber++;
		    	list.add(match);
		    }
		    
		    return matchNumber;
			
		} catch (PatternSyntaxException e) {
			String errorMessage = regExp + unnamed.A.F("");
			if (System.getProperty(unnamed.A.F(""), "false").equals(unnamed.A.F(""))) {
				PerfLog.logException(PerfLog.WARN, LOGGER_NAME, errorMessage, e);
			} else {
				PerfLog.log(PerfLog.WARN, LOGGER_NAME, errorMessage);
			}
		} finally {
			RegexCache.getInstance().release(regexId);
		}

		return -1;	
	}
	
	
	/**
	 * Returns the n-th match (case insensitive) of the pattern in the text
	 * 
	 * @param pattern
	 * @param occurrence 1-based number of the match to return
	 * @return the matched text, or an empty string if there is no such match
	 */
	public static String nthMatch(String text, String pattern, int occurrence) {
		
		try {
			occurrence--;	// 0-based index to easy checking

			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		    Matcher m = p.matcher(text);
		    while (m.find()) {
		    	if (occurrence   == 0) {
		    		return text.substring(m.start(), m.end());
		    	}
		    	occurrence--;	// 0-based index to easy checking
		    }
		    
		} catch (PatternSyntaxException e) {
			String errorMessage = pattern + unnamed.A.F("");
			if (System.getProperty(unnamed.A.F(""), "false").equals(unnamed.A.F(""))) {
				PerfLog.logException(PerfLog.WARN, LOGGER_NAME, errorMessage, e);
			} else {
				PerfLog.log(PerfLog.WARN, LOGGER_NAME, errorMessage);
			}
		}
		
	    return "";	
	}

	/**
	 * <p>Returns the position of the regular expression pattern
	 * starting from a specified index</p>
	 * 
	 * @param contents
	 * @param searchPattern
	 * @param fromPos
	 * @return if the search pattern is found, a numerical value, representing the index, is 
	 * returned. If not found, -1 is returned.
	 */
	public static int indexOfFrom(String contents, String searchPattern, int fromPos) {
		if (fromPos <= 0) {
			return indexOf(contents, searchPattern);
		} 

		if (fromPos > contents.length()) {
			return -1;
		}
		
		int k =  indexOf(contents.substring(fromPos), searchPattern);
		if (k >= 0) {
			return fromPos + k;
		} 
		
		return -1;
	}

	
	public static String firstMatch(String text, String pattern) {		
		String regexId = RegexCache.getInstance().acquire(unnamed.A.F("") + pattern, false);
		String x = RegexUtil.nthMatch(text, pattern, 1);
		RegexCache.getInstance().release(regexId);
		return x;
	}

	public static boolean matches(String line, String regExp, boolean caseSensitive) {
		
		String regexId = RegexCache.getInstance().acquire(unnamed.A.F("") + regExp, false);

		try {
			Pattern pattern;
			if (caseSensitive) {
				pattern = Pattern.compile(regExp, 0); 
			} else {
				pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE); 
			}
			Matcher m = pattern.matcher(line );
			return m.find();
		} catch (PatternSyntaxException e) {
			String errorMessage = regExp + unnamed.A.F("");
			if (System.getProperty(unnamed.A.F(""), "false").equals(unnamed.A.F(""))) {
				PerfLog.logException(PerfLog.WARN, LOGGER_NAME, errorMessage, e);
			} else {
				PerfLog.log(PerfLog.WARN, LOGGER_NAME, errorMessage);
			}
		} finally {
			RegexCache.getInstance().release(regexId);
		}

		return false;
	}
	
	/**
	 * Matches the input content line against a chain of regular expression
	 * patterns. The pattern strings are tried in the given order. If they match
	 * a line, then the extracted match is tried against the next regular
	 * expression. Returns true once the last pattern of the chain matches.
	 * 
	 * @param line is the line to match
	 * @param chainList is an array of regular expression strings
	 * @param list receives the matches of the most recently tried pattern
	 * @return
	 */
	public static boolean matchChain(String line, String[] chainList, List<RegexMatch> list) {
		String currentLine = line;
		
		for (int i = 0; i < chainList.length; i++) {
			list.clear();	// Remove previous list
			if (findAll(currentLine, chainList[i], list) > 0) {
				if (i == chainList.length -1) {
					return true;
				}
		    	currentLine = list.get(i).getText();	// Extract from the current pattern to tested by the NEXT pattern in the chain
			} 
		}
		
		return false;
	}
	
	public static boolean findIgnoreCase(String line, String pattern){
		return matches(line, pattern, false);
	}
	
	/**
	 * @see #findAll(String, String, List)
	 * Returns the index of the regular expression in the line.. If it does not match, -1 is returned
	 * This method only finds the first instance
	 * @param line
	 * @param regExp
	 * @return
	 */
	public static int indexOf(String line, String regExp){
		List<RegexMatch> list = new ArrayList<RegexMatch>(5);
		int count = findAll(line, regExp, list);
		if (count > 0 && list.size() != 0) {
			RegexMatch rm = list.get(0);
			if (rm == null) {
				return -1;
			}
			return rm.getStart();
		}
		return -1;
	}
	
	/**
	 * @param line
	 * @param regExp
	 * @param groupIndex
	 * @param occurrence
	 * @return the match string in the chain 
	 */
	public static String extractGroup(String line, String regExp, int groupIndex, int occurrence){
		MatchRange matchRangeIndexes = new MatchRange();
		RegexGroupSpec[] chain = new RegexGroupSpec[1];
		chain[0] = new RegexGroupSpec(regExp, groupIndex, occurrence);
		return extractGroups(line, chain, matchRangeIndexes);
	}
	

	/**
	 * Find all the substrings of the line that match the given pattern and 
	 * selects the sub-part <tt>groupNumber</tt><sup>th</sup> group in each of them 
	 *
	 * @param line is the input line that is searched. Cannot be null
	 * @param regexChain specifies an array of regular expression strings to match.
	 * This chain cannot be null. The chain ends at the first null or empty pattern.
	 * @param matchRangeIndexes contains the start and end indexes of the pattern in the string
	 * @return a string containing the matched and selected part. If there is no match, 
	 *         then an empty string is returned.
	 */
	public static String extractGroups(String line, RegexGroupSpec[] regexChain, MatchRange matchRangeIndexes) {
		int count = regexChain.length;

		if (count == 0) {
			return "";
		}
		
		String result = "";
		List<RegexMatch> list = new ArrayList<RegexMatch>();
		
		boolean success = false;
		for (int i = 0; i < count; i++) {
			
			String chainPattern = regexChain[i].getPattern();

			if (chainPattern == null) {
				break;
			} else if (chainPattern.length() == 0) {
				break;
			}
			
			list.clear();
			int num  = findAll(line, chainPattern, list);
			if (num <= 0)  {
				return "";
			}
			
			int gn = regexChain[i].getGroupIndex();
			int os = regexChain[i].getOccurrence();
			int index = (num < gn) ? num : gn;							
			
			// List may now contain matched strings for the first match, second match, third match, ...
			RegexMatch m = list.get(index - 1);	// The list contains the n-th match
			
			if (m.getGroupCount() == 0) { // if you encounter an entire match, then return the line
				result = m.getText();
				success = true;
			} else {
				if (m.getGroupCount() < os) {
					result = m.getGroup(m.getGroupCount() -1);
				} else {
					result = m.getGroup(os - 1);
				}
				success = true;
			}
			matchRangeIndexes.setMinIndex(m.getStart());
			matchRangeIndexes.setMaxIndex(m.getEnd());

			line = result;	// The harvested is either in the end or using this for the next round
		}
				
		if (success != true) {
			/*
			 * No pattern of the chain was tried
			 */
			result = "";
		}

		return result;
	}

	/** @return true when the pattern is found in the text, case sensitive */
	public static boolean find2(String text, String regExp) {
		return matches(text, regExp, true);
	}

	public static boolean find(String text, String regExp) {
		return find2(text, regExp);
	}
}
