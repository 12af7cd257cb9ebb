package com.velronia.html;

import com.velronia.util.FileUtils2;
import com.velronia.regex.MatchRange;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Strips, masks and rewrites HTML content.
 */

public class HtmlRewriter {
	
	public static String logSource ="";
	
	/**
	 * Strips the HTML content. Each character is treated as:
	 * <table>
	 * 	<tr><td><b>char</b></td><td><b>State</b></b>
	 * 	<tr><td><b>&lt;</b></td><td><i>Any char that appears before</i> &gt; will be DISCARDED.</td></tr>
	 * 	<tr><td><b>&gt;</b></td><td><i>Any char that appears before</i> &lt; will be RETAINED.</td></tr>
	 * </table> 
	 * 
	 * The return string will contain only the contents that followed a &gt; sign 
	 * and were outside the &lt;&gt; signs.
	 */
	public String stripTags(String content) {
	
		content = FileUtils2.replaceAll(content, unnamed.A.F(""), true);
		content = FileUtils2.replaceAll(content, unnamed.A.F(""), true);
		content = FileUtils2.replaceAll(content, unnamed.A.F(""), true);
		
		// Now, remove the <> tags
		int state = -1;
		int act = 0;		// outside a tag: characters are kept
		int scrap = 1;		// inside a tag: characters are dropped
		StringBuffer sb = new StringBuffer(content.length());
		char[] ca = content.toCharArray();
		for (int i=0; i<ca.length; i++) {
			switch (ca[i]) {
			case '<' :
				state = scrap;
				sb.append(unnamed.A.F(""));
				break;
			case '>' :
				state = act;
				sb.append(unnamed.A.F(""));
				break;
			default:
				if (state == act) {
					sb.append(ca[i]);
				} else {
					sb.append(unnamed.A.F(""));
				}
				break;
			}
		}
		
		content = sb.toString();
		
		// Log when normalizing changes the length of the content
		String normalized = FileUtils2.normalize(content, false);
		if (content.length() != normalized.length() ) {
			PerfLog.log2(PerfLog.ERROR, logSource, unnamed.A.F(""), new Throwable());
		}
		
		return normalized;
	}
	
	/**
	 * Rewrites relative links in the content so that they are resolved 
	 * against the given URL.
	 */
	public String rewriteLinks(URL url, String relUrl, String content) {
		content = rewriteAttribute(unnamed.A.F(""), url, content);
		content = rewriteAttribute(unnamed.A.F(""), url, content);
		content = rewriteAttribute(unnamed.A.F(""), url, content);
		content = rewriteAttribute(unnamed.A.F(""), url, content);
		return content;
	}
	
	/**
	 * Replaces every character outside of tags with a space. Tags and line 
	 * breaks are kept, so the result has the same length as the input. A tag 
	 * sign that appears in the wrong place is replaced with a space as well.
	 */
	public String maskText(String content) {
		
		int state = 0;
		int act = 0;		// outside a tag: characters are masked
		int scrap = 1;		// inside a tag: characters are kept
		StringBuffer sb = new StringBuffer(content.length());
		for (int i=0; i<content.length(); i++) {
			char assci = content.charAt(i);
			switch (assci) {
			case '<' :  // begin element
				if (state == act) {
					state = scrap;
					sb.append(assci);
				} else {
					sb.append(" ");	// One tag inside the other. Can be errors in the HTML
				}
				break;
			case '>' : // end element
				if (state == scrap) {
					state = act;
					sb.append(assci);
				} else {
					sb.append(" ");	// Closing sign outside a tag. Can be errors in the HTML
				}
				break;
			case '\n':
			case '\r':
				// keep line breaks, otherwise the lines will be merged together later
				sb.append(assci);
				break;
			default:
				if (state == scrap) {
					sb.append(assci);
				} else {
					sb.append(" ");
				}
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * <p>
	 * Resolves the values of the given attribute found in the HTML document
	 * against the base URL.
	 * </p>
	 * 
	 * @param attribute	- The attribute to rewrite
	 * @param sourceURL	- The base path of the data
	 * @param content	- The data content that is to be rewritten
	 * 
	 * @return The new content with the attribute values resolved against the given base 
	 */
	private String rewriteAttribute(String attribute, URL sourceURL, String content) {
		// Only the locations of the attribute are looked up; the rest of
		// the content is copied without parsing the whole HTML
		
		// Create a buffer to store the new string
		StringBuffer buff = new StringBuffer(content.length() + 1000);
		
		// convert the lower-cased version of the string.
		String lowerCased = content.toLowerCase();

		// Each pass copies the content up to the attribute, the attribute up to
		// its value and then the resolved value
		int lastMark = 0;
		int indexOfAttribute;
		
		boolean completed=false;
		while (!completed) {

			// Find the index of where the attribute occurs for the next time
			indexOfAttribute = lowerCased.indexOf(attribute, lastMark);
			
			if (indexOfAttribute == -1) {
				// No more found. Append all the rest of the chars
				// from the HTML and mark the completed at true
				buff.append(content.substring(lastMark));
				completed = true;
			} else {
				
				// Append from the last marked location
				buff.append(content.substring(lastMark, indexOfAttribute));
				
				// Locate the value of the attribute
				MatchRange betwen = parseTag(attribute, lowerCased, indexOfAttribute, new StringBuffer(512));
				
				// Check for validity
				if ( ! betwen.isValid() ) {
					// Append the rest unchanged, save a copy of the content up to this point and log the error
					buff.append(content.substring(indexOfAttribute));
					try {
						File tmpFile = File.createTempFile(unnamed.A.F(""), unnamed.A.F(""));
						FileUtils2.writeText(tmpFile, lowerCased.substring(0, indexOfAttribute));
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+attribute+unnamed.A.F("")+indexOfAttribute+unnamed.A.F("")+tmpFile);
						tmpFile.deleteOnExit();
					} catch (IOException e) {
						PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
					}
					break;
				}
				
				
				String value = content.substring(betwen.getMinIndex(), betwen.getMaxIndex());
				
				// If the url is relative, infer the absolute URL from the relative
				String aboluteUrl = resolveUrl(sourceURL, value);
				
				// Append the content from the attribute up to its value
				buff.append(content.subSequence(indexOfAttribute, betwen.getMinIndex()));
				
				// Append the absolute url
				buff.append(aboluteUrl);
				
				lastMark = betwen.getMaxIndex();
			}
		}
		
		return buff.toString();
	}
	
	
	/**
	 * Resolves the string url against the base URL unless it is already absolute
	 * @param sourceURL
	 * @param value
	 * @return The string url that is resolved. If the resolution fails then value is returned unchanged.
	 */
	private String resolveUrl(URL sourceURL, String value) {
		try {
			new URL(value);
			return value;
		} catch (MalformedURLException e) {
			// Must be relative so try the normal resolve
			try {
				URI baseUri = sourceURL.toURI();
				URI resolvedUri = baseUri.resolve(value);
				return resolvedUri.toString();
			} catch (Exception ex) {
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("")+value+unnamed.A.F("")+ex.getMessage());
				return value;
			}
		}
	}
	
	
	
	/**
	 * 
	 * @param attribute			The attribute to find
	 * @param content			(should be lower-cased)
	 * @param start				Index of the attribute in the content
	 * @param attributeValue	Receives the characters of the attribute value
	 * @return The location of the attribute value. It is incomplete if 
	 * 			the value has no valid termination
	 */
	private MatchRange parseTag(String attribute, String content, int start, StringBuffer attributeValue) {
		
		// This method behaves like a state-machine with the states below:
		final int BEGIN = 1;
		final int EQUALTO = 2;
		final int ATTRIBUTE = 3;

		int state = BEGIN;
		
		MatchRange valueLocation = new MatchRange();
		
		int i=start + attribute.length();
		while (i < content.length()) {
			
			int ascii = content.charAt(i);
			
			switch (ascii) {
			case ' ' :
			case '\r' :
			case '\n' :
				// State remains unchanged
				if (state == ATTRIBUTE) {
					attributeValue.append((char)ascii);
				}
				break;
			case '=' :
				if (state == BEGIN) {
					state = EQUALTO;
				} else if (state == ATTRIBUTE) {
					attributeValue.append((char)ascii);
				}
				break;
			case '\"' :
			case '\'' :
				if (state == EQUALTO) {
					state = ATTRIBUTE;
					
					// Set the minimum value of valueLocation
					valueLocation.setMinIndex(i+1);
				} else if (state == ATTRIBUTE) {
					// Return the indices. No need to read the rest of the string
					valueLocation.setMaxIndex(i);
					return valueLocation;
				}
				break;
				
			case '>' :
				if (state == ATTRIBUTE || state == EQUALTO) {
					valueLocation.setMaxIndex(i);
					return valueLocation;
				}
				break;
				
			default :
				if (state == ATTRIBUTE || state == EQUALTO) {
					// Append the value as long as its not
					// in BEGIN state
					if (state == EQUALTO && attributeValue.length() == 0 ) {
						valueLocation.setMinIndex(i);
					}
					attributeValue.append((char)ascii);
				}
			}
			
			i++;
		}

		return valueLocation;
	}

	
	
}
