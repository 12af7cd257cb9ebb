package com.velronia.util;

import com.velronia.license.log.PerfLog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple routine to rewrite some HTML attributes, by the values specified in the StringMapper method.
 * 
 *
 */
public class HtmlRewriter {

	/**
	 * Simple reference implementation of the rewriting method.
	 * @param html The HTML to rewrite
	 * @param mapper Mapper that maps the original value to the final value
	 * @return String containing a new HTML with the attributes rewritten, or the original HTML on failure
	 */
	public String rewriteAttributes(String html, StringMapper mapper) {
		try {
			Document doc = Jsoup.parse(html);
			Elements rhs = doc.select(unnamed.A.F(""));
			for (int i=0; i < rhs.size(); i++) {
				Element el = rhs.get(i);
				String orig = el.attr(unnamed.A.F(""));
				String newstr = mapper.transform(orig);
				el.attr(unnamed.A.F(""),newstr);
			}
			return doc.outerHtml();
		} catch (Throwable t) {
			PerfLog.log(PerfLog.WARN,this,unnamed.A.F(""));
			return html;
		}
	}
}
