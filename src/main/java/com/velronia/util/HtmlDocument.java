/*
 * Parses an HTML string with jsoup once, in the constructor, then edits that single Document in
 * place: it removes tags, child nodes and attributes, and rewrites link attributes. Other methods
 * read the result back as outer HTML, body text, cleaned body HTML or a list of element HTML.
 * replaceLinkBase sets the modified flag, and cleanHtml reads it later, so calling order matters.
 * When a read method fails, it logs a warning, writes the raw input through backupOriginal, and
 * returns null; getText returns the raw input instead.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class HtmlDocument {

	protected String originalHtml;
	protected Document document;

	/**
	 * Set to true only when Jsoup.parse returned without throwing.
	 */
	protected boolean parsed;

	private static final String CLEAR_ME = "";

	protected boolean modified = false;	// set when the base URL had to be rewritten

	/**
	 * Empties the inner HTML of each element with the filtered tag but keeps the element and its
	 * attributes.
	 */
	public void clearElements(){
		try{
			for(Element element : document.getElementsByTag(unnamed.A.F("")) ){
				element.html("");
			}

		}catch(Throwable t){
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
			backupOriginal();
		}
	}

	/**
	 * Removes the attribute with an empty name from every element.
	 */
	public void removeEmptyAttributes(){
		// getAllElements includes the document root and every descendant.
		Elements elements = document.getAllElements();
	    for(Iterator  it = elements.iterator();it.hasNext();){
	    	Element e = (Element) it.next();
	    	if (e.hasAttr("")){
	    		e.removeAttr("");
	    	}
	    }
	}

	/**
	 * Returns outer HTML in document order, or an empty list if no element has the tag.
	 */
	public List<String> getElementHtmlList(){
		try{
			List<String> list = new ArrayList<String>();
			Elements elements = document.getElementsByTag(unnamed.A.F(""));

		    for (Element element : elements) {
		       list.add(element.outerHtml());
		    }
			return list;
		}catch(Throwable t){
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
			backupOriginal();
			return null;
		}
	}

	public String cleanHtml(){
		try{
			// Uses only the body, so head content never reaches the output.
			String s = document.body().html();
			// the body HTML is cleaned before it is returned
			s = Jsoup.clean(s, Whitelist.basicWithImages());
			// Only replaceLinkBase sets modified, so this extra replacement runs only if that
			// method ran earlier on this instance and changed the base.
			if(modified){
				s = FileUtils2.replace(s, "", unnamed.A.F(""));
			}

			return s;
		}catch(Throwable t){
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
			backupOriginal();
			return null;
		}
	}

	/** The body of the HTML text, cleaned to the basic tags and images. */
	public static String clean(String html) {
		// Returns null if cleaning throws.
		return new HtmlDocument(html).cleanHtml();
	}

	/**
	 * A parse exception is swallowed, which leaves document null; methods without a try block,
	 * such as sanitize, then throw NullPointerException.
	 */
	public HtmlDocument(String html){

		try{
			this.originalHtml = html;
			this.document = Jsoup.parse(	html);
			this.parsed = true;

		}catch(Exception e){
			this.parsed = false;
		}

	}

	/**
	 * Prefixes the matching links of the document with the given base URL.
	 */
	public void replaceLinkBase(String baseurl){
		Elements links;
		String href;
		try{

			// If this replacement changed the base, modified is set so that cleanHtml applies its
			// own replacement later.
			String newbase  = FileUtils2.replace(baseurl, unnamed.A.F(""), "");
			if(!newbase.equals(baseurl)){
				this.modified = true;
			}
			baseurl = newbase;

			links = document.getElementsByTag(unnamed.A.F(""));
			String s = "";
			for (Element link : links) {
				href = link.attr(unnamed.A.F(""));
				if(href == null){
					continue;
				}
				// The prefix is matched case-insensitively, and its length is cut from href. With
				// an n-character prefix, the first n characters of href are replaced by baseurl.
				if(href.toLowerCase().startsWith(unnamed.A.F(""))){
					s = baseurl + href.substring(unnamed.A.F("").length());
					link.attr(unnamed.A.F(""), s);
				}
			}

		}catch(Throwable t){
			// This failure is logged at ERROR with the original HTML and writes no backup; links
			// already rewritten stay rewritten.
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + this.originalHtml + unnamed.A.F("") + t.getMessage());
		}

	}

	
	protected void backupOriginal(){
		// Always writes to one fixed file name in the application data directory.
		File file = new File(AppContext.getInstance().getDataDirectory(), unnamed.A.F(""));
		FileUtils2.writeFile(file, this.originalHtml);
	}
	
	public void sanitize() {
		// Starts at the Document itself, so the walk covers both head and body.
		Element root = document;
		removeChildNodesNamed(root);
	}

	public String getText(){
		try{
			return document.body().text();
		}catch(Throwable t){
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
			backupOriginal();
			return originalHtml;	// untranslated HTML
		}
	}

	/**
	 * Replaces matching link values with the given value and removes attribute values
	 * that contain the filtered strings.
	 */
	public void sanitizeAttributes(String theme) {
        try {
	        Elements elements;
	        String link;

	        // First pass: for each element whose value starts with either prefix, one attribute is
	        // set to theme and the original value is copied into two other attributes.
	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
            	link = e.attr(unnamed.A.F(""));
                if(link == null) {
                	continue;
                }

                if(	link.toLowerCase().startsWith(unnamed.A.F(""))
                	||
                	link.toLowerCase().startsWith(unnamed.A.F("")) ){
                	e.attr(unnamed.A.F(""), theme);
                	e.attr(unnamed.A.F(""), link);
                	e.attr(unnamed.A.F(""), link);
                }
	        }

	        // Second pass: checks two attributes in turn and removes each one whose lowercased
	        // value contains either substring. An empty first attribute skips the second check for
	        // that element through continue.
	        elements = document.getAllElements();
	        for (Element e : elements) {
	        	link = e.attr(unnamed.A.F(""));
                if(link == null) {
                	continue;
                }
                if(link.isEmpty()) {
                	continue;
                }

                if(	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ||
                	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ){

                	e.removeAttr(unnamed.A.F(""));
                }

            	link = e.attr(unnamed.A.F(""));
                if(link == null) {
                	continue;
                }
                if(link.isEmpty()) {
                	continue;
                }
                if(	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ||
                	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ){

                	e.removeAttr(unnamed.A.F(""));

                }


	        }

	        // the same element list is walked again
	        for (Element e : elements) {
            	link = e.attr(unnamed.A.F(""));
                if(link == null) {
                	continue;
                }
                if(link.isEmpty()) {
                	continue;
                }

                if(	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ||
                	link.toLowerCase().indexOf(unnamed.A.F("")) >= 0 ){

                	e.removeAttr(unnamed.A.F(""));
                }

	        }

		}catch(Throwable t){
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + this.originalHtml + unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
		}
	}

	public String getOuterHtml(){
		try{
			return document.outerHtml();
		}catch(Throwable t){
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
			backupOriginal();
			return null;
		}
	}

	/**
	 * Removes five tag names one after another; each remove detaches the element together with its
	 * whole subtree.
	 */
	public void removeUnwantedTags(){

		try{

	        Elements elements;
	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
	            e.remove();
	        }

	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
	            e.remove();
	        }
	        
	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
	            e.remove();
	        }
	        
	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
	            e.remove();
	        }

	        elements = document.getElementsByTag(unnamed.A.F(""));
	        for (Element e : elements) {
	            e.remove();
	        }

		}catch(Throwable t){
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + this.originalHtml + unnamed.A.F("") + t.getMessage() + unnamed.A.F("") + t.getClass().getName());
		}

	}

	/**
	 * Recursively removes the child nodes with the filtered name.
	 */
	private void removeChildNodesNamed(Node node){
		Node node2;
		// i advances only when a child is kept. For children [a, x, b] with x filtered, x is
		// removed at i=1 and b, now at index 1, is checked next.
		for(int i = 0; i < node.childNodeSize(); ){
			node2 = node.childNode(i);
			if(node2.nodeName().equals(unnamed.A.F(""))){
				// the next child moves into this index
				node2.remove();
			}else{
				i ++;
				// Recurses only into kept children; a removed child takes its subtree with it.
				removeChildNodesNamed(node2);
			}
		}
	}

}
