/*
 * Parses HTML with jsoup and returns the inner markup of its body element.
 */
package com.velronia.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlBodyExtractor {

	public String extractBody (String html) { 
		Document doc = Jsoup.parse(html);
		return doc.body().html();
	}
}
