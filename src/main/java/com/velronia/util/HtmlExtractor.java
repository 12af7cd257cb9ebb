package com.velronia.util;

import java.util.ArrayList;
import java.util.List;

import com.velronia.http.client.HeaderRule;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

public class HtmlExtractor {

	protected String html = null;

	/**
	 * Splits each comment of the HTML into tokens. When a token starts with the keyword
	 * of a rule, the rest of the token is set as the value of that rule.
	 *  
	 * @param rules
	 */
	public void populate(List<HeaderRule> rules) {
		for (String comment : getComments()) {
			String[] tokens = FileUtils2.tokenize(comment);
			for (String eachToken : tokens) {
				for (HeaderRule each : rules) {
					if (eachToken.toLowerCase().startsWith(each.getName())) {
						each.setValue(eachToken.substring(each.getName().length()).trim());
					}
				}
			}
		}
	}

	public HtmlExtractor(String html) {
		this.html = html;
	}

	public List<String> getAttributeValues(String tagName, String attrName) {
		List<String> attrValues = new ArrayList<String>();

		Document doc = Jsoup.parse(html);

		String search = tagName + StringDecoder.decode("") + attrName + StringDecoder.decode("");
		Elements elements = doc.select(search);

		for (int i = 0; i < elements.size(); ++i) {
			Element e = elements.get(i);
			String attrValue = e.attr(attrName);
			if (attrValue != null && attrValue.length() > 0) {
				attrValues.add(attrValue);
			}
		}
		return attrValues;
	}

	/**
	 * Returns the non-empty values of a preset attribute on a preset tag.
	 * Empty list is returned, if none is found.
	 * 
	 * @return List
	 */
	public List<String> getPrimaryValues() {
		return getAttributeValues(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Returns the non-empty values of another preset attribute on a preset tag.
	 * Empty list is returned, if none is found.
	 * 
	 * @return List
	 */
	public List<String> getSecondaryValues() {
		return getAttributeValues(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Returns the comments that are direct children of the selected elements.
	 * 
	 * @return List
	 */
	public List<String> getComments() {
		List<String> comments = new ArrayList<String>();

		Document doc = Jsoup.parse(StringDecoder.decode("") + html);
		Elements elm = doc.body().select(StringDecoder.decode(""));
		for (Element e : elm) {
			List<Node> subList = e.childNodes();
			for (Node n : subList) {
				if (n instanceof Comment) {
					comments.add(n.toString());
				}
			}
		}

		return comments;
	}

	/**
	 * Returns the text of the elements whose attribute attrName contains attrVal,
	 * ignoring case.
	 */
	public List<String> getTextContaining(String tagName, String attrName, String attrVal) {
		List<String> attrValues = new ArrayList<String>();
		Document doc = Jsoup.parse(html);

		String search = tagName + StringDecoder.decode("") + attrName + StringDecoder.decode("");
		Elements elements = doc.select(search);

		for (int i = 0; i < elements.size(); ++i) {

			Element e = elements.get(i);

			String attrValue = e.attr(attrName);
			if (attrValue != null && attrValue.length() > 0) {
				List<Node> subList = e.childNodes();
				for (Node n : subList) {
					if (n instanceof TextNode) {
						TextNode tn = (TextNode) n;
						String text = tn.text();
						if (attrValue.toLowerCase().contains(attrVal.toLowerCase())) {
							attrValues.add(text);
						}
					}
				}
			}
		}
		return attrValues;
	}

}
