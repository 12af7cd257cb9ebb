package com.velronia.lookup;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility to read an XML document and query its nodes.
 */
public class XmlDocument extends XmlReader {
	
	public static final String EMPTY = "";

	public boolean hasElement(String name) {
		if (!isLoaded()) { return false; }
		return containsNode (name);
	}
	
	/**
	 * Determine if the specified XML string is needed to be parsed or stream
	 */
	public XmlDocument(String xmlString, boolean resolveFile) {
		if (xmlString == null) { return; }
		if (xmlString.trim().length() == 0) { 
			return; 
		}

		xmlString = xmlString.trim();
		if (resolveFile) {
			if (xmlString.startsWith(unnamed.A.F(""))) {
				xmlString = FileUtils2.normalize(xmlString, false, false);
			}

			if (!xmlString.startsWith(unnamed.A.F(""))) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));				
				return;
			}
		}
			
		
		if (!load (FileUtils2.toInputStream(xmlString))) {			
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + xmlString);
		}
	}

	public static XmlDocument forTag(String tagName) {
		return new XmlDocument(unnamed.A.F("") + tagName + unnamed.A.F(""));		
	}
	/**
	 * Read the text contents of the element children of the node found by the expression, in document order.
	 * @return An empty list if no node is found
	 */
	public List<String> getChildTexts (String xpath, String keyAttribute) {		
		List<String> list = new ArrayList<String>();
		Node keyNode = findNode(xpath, 100);
		if (keyNode==null) { return list; }
		NodeList m = keyNode.getChildNodes();		
		for (int i = 0; i < m.getLength(); i++) {
			Node n = m.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String nodeValue = n.getTextContent();
				list.add(nodeValue);
			}	
		}
		return list;
	}
	/**
	 * Reads the given name from the first child of the document.
	 * @return null if nothing is loaded
	 */
	public String getRootValue(String rootNodeName) {
		if (document == null) { return null; }
		Node root = document.getFirstChild();
		return readValue (root, rootNodeName);
		
	}
	
	public XmlDocument(String xmlString, String encoding) {
		if (xmlString == null) { return; }
		if (!xmlString.trim().isEmpty() && xmlString.trim().startsWith(unnamed.A.F(""))) {
			if (!load (FileUtils2.toEncodedStream(xmlString, encoding))) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + xmlString);
			}
			return;
		}
	}
	/**
	 * Determine if the specified XML string is needed to be parsed or stream
	 */
	public XmlDocument(String xmlString) {
		this(xmlString, false);
	}
	/**
	 * Read the text contents of the element children of the node found by the expression, 
	 * keyed by the value of the given attribute of each child.  
	 */
	public Map<String, String> getChildTextMap (String xpath, String keyAttribute) {		
		Map<String, String> map = new Hashtable<String, String> ();
		Node keyNode = findNode(xpath, 100);
		if (keyNode==null) { return map; }
		NodeList m = keyNode.getChildNodes();		
		for (int i = 0; i < m.getLength(); i++) {
			Node n = m.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				String nodeValue = n.getTextContent();
				map.put(e.getAttribute(keyAttribute), nodeValue);
			}	
		}
		return map;
	}
	

	public String queryAttribute(String nodeExpression, String attrName) {
		Node node = findNode(nodeExpression, 10);
		StringBuffer sb = new StringBuffer();
		if (readAttribute(node, attrName, sb)) { return sb.toString(); }
		return null;
	}
	
	/**
	 * For a specified node, return the text associated with it.
	 */
	public String getNodeText(Node n) {
		return collectText (n);
	}
	/**
	 * Construct from the provided stream
	 */
	public XmlDocument(InputStream stream) {
		load(stream);
	}

	/**
	 * Constructs from a file.
	 */
	public XmlDocument(File file) throws IOException {
		InputStream input = new FileInputStream(file);
		load (input);
		input.close();
	}
	/**
	 * Indicates if a document was successfully loaded
	 */
	public boolean isLoaded() {
		if (document != null) { return true; }	
		return false;
	}

	/**
	 * @return Empty string if nothing is loaded
	 */
	public String queryText (String xpathQuery) {
		if (document == null) { return EMPTY; }
		return queryValue(xpathQuery);
	}

	public static XmlDocument parse(String xmlString) {
		return new XmlDocument(xmlString);
	}

	public boolean isValid() {
		return isLoaded();
	}

	/**
	 * The string value of the XPath expression; empty if it does not evaluate.
	 */
	public String queryValue(String xpathQuery) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpathQuery, document);
		} catch (Exception e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			return EMPTY;
		}
	}

	/**
	 * The document as XML text; empty if nothing is loaded.
	 */
	public String getText() {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			return EMPTY;
		}
	}

}
