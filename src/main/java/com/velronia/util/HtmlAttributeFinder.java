/*
 * Collects the values of one named attribute from every occurrence of one named tag in an HTML
 * string, using the Swing HTML parser. The parser drives an anonymous callback, and start tags and
 * simple tags both go through one filter that appends matching values to a list in document order.
 * An IOException is rethrown as a CodedException. Any other failure is logged and yields an empty
 * list. main runs the finder on sample markup, then again on that markup doubled.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class HtmlAttributeFinder {

	public List<String> findAttributeValues( String html, String tagName, String attributeName) throws CodedException {
		ParserDelegator delegator = new ParserDelegator();
		StringReader reader = new StringReader(html);
		// The callback captures this list; 10 is only an initial capacity.
		final List<String> values = new ArrayList<String>(10);

		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {

			String tagNameFilter = tagName; 
			String attributeNameFilter = attributeName;

			private void collect(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
				// Tag names are compared case-insensitively, so "IMG" matches a filter of "img";
				// any other tag is ignored.
				if (!tag.toString().equalsIgnoreCase(tagNameFilter)) {
					return;				
				}

				if (attributes.getAttributeCount() > 0) { 
					for (Enumeration<?> e = attributes.getAttributeNames(); e.hasMoreElements(); ) {
						Object obj = e.nextElement();
						// Only keys of type HTML.Attribute are compared; attribute names of any
						// other type are skipped.
						if (obj instanceof HTML.Attribute) { 
							HTML.Attribute a = (HTML.Attribute) obj; 
							if (a.toString().equalsIgnoreCase(attributeNameFilter)) {
								// Duplicates are kept: two matching tags that each carry the
								// attribute add two entries.
								values.add(attributes.getAttribute(a).toString());
							}
						}
					}				
				}
			}

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
				collect( tag, attributes, pos ); 
			}
			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
				collect( tag, attributes, pos ); 
			}
		};

		try {
			// The parse runs synchronously on this thread, so every callback has fired and the
			// list is complete when it returns.
			delegator.parse(reader, callback, false);
		} catch (IOException e) { 
			throw new CodedException(e.getMessage(), e);
		} catch (Throwable t ) {
			// This logs the tag, attribute and whole input, then returns an empty list, so a
			// caller sees the same result as for input with no match.
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + tagName  + unnamed.A.F("") + attributeName + unnamed.A.F("") + html);  
			return new ArrayList<String>(1);
		}

		return values; 
	}

	/**
	 * Runs the finder on sample HTML and prints the results.
	 */
	public static void main(String[] args) {
		String html = unnamed.A.F("");

		HtmlAttributeFinder f = new HtmlAttributeFinder();
		try {
			List<String> values = f.findAttributeValues( html, unnamed.A.F(""), unnamed.A.F(""));
			if (values == null ) {
				System.out.println(unnamed.A.F("")); 
			}
			else {
				System.out.println(FileUtils2.toText(values));
			}

			// This joins two copies of the input with CRLF, so the second run should report each
			// value twice.
			html += "\r\n" + html; 
			values = f.findAttributeValues( html, unnamed.A.F(""), unnamed.A.F(""));
			if (values == null ) {
				System.out.println(unnamed.A.F("")); 
			}
			else {
				System.out.println(FileUtils2.toText(values));
			}
		} catch (CodedException e) {
			e.printStackTrace();
		} 
	}
}
