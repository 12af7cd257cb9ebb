package com.velronia.lookup;

import com.velronia.license.log.PerfLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the XML backed stores: loads a DOM document, finds nodes by tag name, reads and writes
 * element text and attributes, and saves the document. The stores call the same operation under
 * several names; each name below hands on to one of the few operations that do the work.
 */
public class XmlReader {

	/**
	 * Null until a load succeeds; while null, finds give null and reads give their defaults.
	 */
	protected Document document;

	public XmlReader() {
	}

	// -------   NEW DOCUMENT   -------

	public Document newDocument() {
		try {
			// Gives null on failure, so callers must check.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return null;
		}
	}

	public Document createDocument() {
		// Gives a new empty document; this reader's document stays as it is.
		return newDocument();
	}

	public Document reinitializeStructures() {
		return newDocument();
	}

	// -------   LOAD   -------

	/**
	 * Parses the stream into this reader's document; false if it is not well formed XML.
	 */
	public boolean load(InputStream input) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes, not replaced by their text.
			factory.setExpandEntityReferences(false);
			// The document is replaced only when the parse succeeds; on failure the old one stays.
			document = factory.newDocumentBuilder().parse(input);
			return true;
		} catch (Exception e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			return false;
		}
	}

	public boolean load(File file) {
		// A missing file or a folder gives false, with no log.
		if (file == null || !file.isFile()) {
			return false;
		}
		try (InputStream input = new FileInputStream(file)) {
			return load(input);
		} catch (Exception e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
			return false;
		}
	}

	public boolean parse(InputStream input) {
		return load(input);
	}

	public boolean loadXmlData(InputStream input) {
		return load(input);
	}

	public boolean loadDocument(File file) {
		return load(file);
	}

	public boolean loadDocument(String path) {
		return load(new File(path));
	}

	public boolean loadFrom(File file) {
		return load(file);
	}

	public boolean loadFile(File file) {
		return load(file);
	}

	public boolean parseFile(File file) {
		return load(file);
	}

	public boolean canLoad(File file) {
		// More than a test: a successful load replaces this reader's document.
		return load(file);
	}

	public boolean isReadable(File file) {
		// More than a test: a successful load replaces this reader's document.
		return load(file);
	}

	public boolean validateFile(String path) {
		// More than a test: a successful load replaces this reader's document.
		return load(new File(path));
	}

	public boolean isWellFormed(String path) {
		return load(new File(path));
	}

	public boolean readFile(String path) {
		return load(new File(path));
	}

	/**
	 * Parses XML text (not a file name) into this reader's document.
	 */
	public boolean parseText(String xml) {
		if (xml == null) {
			return false;
		}
		// The text is handed to the parser as UTF-8 bytes.
		return load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public boolean verifySignature(String xml) {
		// Only parses the text into this reader's document, like parseText.
		return parseText(xml);
	}

	// -------   SAVE   -------

	/**
	 * Writes this reader's document to the file; false if it could not be written.
	 */
	public boolean saveTo(File file) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Writes UTF-8 and names it in the XML declaration.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(document), new StreamResult(file));
			return true;
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	public boolean saveToFile(File file) {
		return saveTo(file);
	}

	public boolean saveDocument(File file) {
		return saveTo(file);
	}

	public boolean writeToFile(File file) {
		return saveTo(file);
	}

	public boolean writeDocument(File file) {
		return saveTo(file);
	}

	public boolean writeToFile(String path) {
		return saveTo(new File(path));
	}

	public boolean writeDocument(String path) {
		return saveTo(new File(path));
	}

	// -------   FIND   -------

	/**
	 * Finds the first element with the tag name no deeper than the given level (the root element is
	 * level 1); a name that holds a '/' is taken as an XPath expression.
	 * 
	 * @return null if there is no such element
	 */
	public Node findNode(String name, int depth) {
		return findNode(document, name, depth);
	}

	public Node findNode(Document doc, String name, int depth) {
		if (doc == null || name == null) {
			return null;
		}
		// A name with '/' is evaluated as XPath over the whole document, and depth is not applied.
		if (name.indexOf('/') >= 0) {
			try {
				return (Node) XPathFactory.newInstance().newXPath().evaluate(name, doc, XPathConstants.NODE);
			} catch (Exception e) {
				// A bad expression logs a warning and gives null.
				PerfLog.log3(PerfLog.WARN, this, e.getMessage());
				return null;
			}
		}
		// Each node's own children are checked before going deeper. Among subtrees, the first in
		// document order wins, even when a later one has a shallower match.
		return findChild(doc, name, depth);
	}

	private Node findChild(Node parent, String name, int depth) {
		// Depth 1 looks only at the document's direct children, where the root element is; 0 or
		// less finds nothing.
		if (depth <= 0) {
			return null;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n;
			}
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node found = findChild(children.item(i), name, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public Node findNodeByName(String name, int depth) {
		return findNode(name, depth);
	}

	public Element findElement(String name, int depth) {
		// A non-element found by XPath, such as an attribute, throws ClassCastException.
		return (Element) findNode(name, depth);
	}

	public Element findChildElement(String name, int depth) {
		return (Element) findNode(name, depth);
	}

	public Element getElement(String name, int depth) {
		return (Element) findNode(name, depth);
	}

	public boolean containsNode(String name) {
		// No depth limit.
		return findNode(name, Integer.MAX_VALUE) != null;
	}

	// -------   READ ELEMENT TEXT   -------

	/**
	 * The text of the first element with the tag name, or the default if there is none.
	 */
	public String readValue(String name, String defaultValue) {
		Node n = findNode(name, Integer.MAX_VALUE);
		if (n == null) {
			return defaultValue;
		}
		// The text of all descendants, joined in document order.
		return collectText(n);
	}

	public String readText(String name) {
		return readValue(name, "");
	}

	public String readText(String name, boolean trim) {
		String text = readValue(name, "");
		return trim ? text.trim() : text;
	}

	public String readString(String name, String defaultValue) {
		return readValue(name, defaultValue);
	}

	public String getValue(String name, String defaultValue) {
		return readValue(name, defaultValue);
	}

	public String getElementText(String name) {
		return readValue(name, "");
	}

	public int readInt(String name, int defaultValue) {
		try {
			// Missing, blank or non-numeric text gives the default; " 12 " gives 12.
			return Integer.parseInt(readValue(name, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public long readLong(String name, int defaultValue) {
		try {
			return Long.parseLong(readValue(name, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The text below the node; empty for null.
	 */
	public String collectText(Node n) {
		if (n == null) {
			return "";
		}
		return n.getTextContent();
	}

	public String getNodeText(Node n) {
		return collectText(n);
	}

	/**
	 * The text of the node's first child element with the name, or the default.
	 */
	public String getChildText(Node node, String name, String defaultValue) {
		if (node == null) {
			return defaultValue;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return collectText(n);
			}
		}
		return defaultValue;
	}

	public String getChildText(Node node, String name) {
		return getChildText(node, name, "");
	}

	/**
	 * Appends the text of the node's child element with the name; false if there is none.
	 */
	public boolean readChildInto(Node node, String name, StringBuffer sb) {
		// null as the default tells a missing child apart from one with empty text.
		String text = getChildText(node, name, null);
		if (text == null) {
			return false;
		}
		sb.append(text);
		return true;
	}

	// -------   READ ATTRIBUTES   -------

	/**
	 * The value of the node's attribute, or the default if the node has none.
	 */
	public String getAttribute(Node node, String name, String defaultValue) {
		// A missing attribute gives the default, while one set to "" gives "".
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return defaultValue;
		}
		return ((Element) node).getAttribute(name);
	}

	public String readValue(Node node, String name) {
		// Same name as readValue(String, String), but this reads an attribute, not element text.
		return getAttribute(node, name, "");
	}

	public String readString(Node node, String name) {
		// Reads an attribute, unlike readString(String, String), which reads element text.
		return getAttribute(node, name, "");
	}

	public String getValue(Node node, String name) {
		return getAttribute(node, name, "");
	}

	public String getAttr(Node node, String name) {
		return getAttribute(node, name, "");
	}

	public boolean readAttribute(Node node, String name, StringBuffer sb) {
		String value = getAttribute(node, name, null);
		if (value == null) {
			return false;
		}
		sb.append(value);
		return true;
	}

	public long getLongValue(Node node, String name, int defaultValue) {
		try {
			return Long.parseLong(getAttribute(node, name, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public long getLong(Node node, String name, int defaultValue) {
		return getLongValue(node, name, defaultValue);
	}

	public long readLong(Node node, String name, int defaultValue) {
		return getLongValue(node, name, defaultValue);
	}

	public int getIntAttribute(Node node, String name, int defaultValue) {
		// Cast to int, so values beyond int range wrap: 4294967297 gives 1.
		return (int) getLongValue(node, name, defaultValue);
	}

	/**
	 * An attribute written by addSecretValue, decoded.
	 */
	public String getSecretValue(Node node, String name) {
		String hex = getAttribute(node, name, "");
		// Two hex digits per byte, and an odd last digit is dropped: "6869" gives "hi". Hex that
		// does not parse gives empty text.
		byte[] bytes = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			return "";
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public String getAttributeValue(Node node, String name) {
		// Decodes the hex written by addSecretValue, unlike a plain attribute read.
		return getSecretValue(node, name);
	}

	/**
	 * Reads the entries that addNamedValues wrote below the node.
	 */
	public List<NamedValue> readNamedValues(Node list) {
		List<NamedValue> values = new ArrayList<NamedValue>();
		NodeList children = list.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// The constructor takes value, name, enabled in that order. A missing enabled
				// reads as false.
				values.add(new NamedValue(getAttribute(n, "value", ""), getAttribute(n, "name", ""),
						Boolean.parseBoolean(getAttribute(n, "enabled", ""))));
			}
		}
		return values;
	}

	// -------   WRITE   -------

	public void addValue(Element element, String name, String value) {
		element.setAttribute(name, value == null ? "" : value);
	}

	public void addAttribute(Element element, String name, String value) {
		addValue(element, name, value);
	}

	public void setValue(Element element, String name, String value) {
		addValue(element, name, value);
	}

	public void setAttr(Element element, String name, String value) {
		addValue(element, name, value);
	}

	public void putValue(Element element, String name, String value) {
		addValue(element, name, value);
	}

	public void setAttribute(Element element, String name, String value) {
		addValue(element, name, value);
	}

	public Element addChildText(Element parent, String name, String value) {
		// No indent is added, unlike addElement.
		return createChild(parent, name, value);
	}

	/**
	 * Writes the value hex encoded, so that it is not kept as plain text.
	 */
	public void addSecretValue(Element element, String name, String value) {
		StringBuilder hex = new StringBuilder();
		for (byte b : (value == null ? "" : value).getBytes(StandardCharsets.UTF_8)) {
			// Lowercase, two digits per byte: "hi" becomes "6869", which getSecretValue reads
			// back.
			hex.append(String.format("%02x", b & 0xff));
		}
		element.setAttribute(name, hex.toString());
	}

	public void addPasswordAttribute(Element element, String name, String value) {
		addSecretValue(element, name, value);
	}

	/**
	 * Appends a child element holding the text, indented to the level.
	 */
	public Element addElement(Element parent, String name, String value, int level) {
		// The indent text node goes in before the new element.
		parent.appendChild(indent(level));
		return createChild(parent, name, value);
	}

	public Element createChild(Element parent, String name, String value) {
		// Made with this reader's document, so parent must belong to it.
		Element child = document.createElement(name);
		child.appendChild(document.createTextNode(value == null ? "" : value));
		parent.appendChild(child);
		return child;
	}

	/**
	 * One entry element per value, to be appended below the parent.
	 */
	public Node addNamedValues(Element parent, List<NamedValue> values) {
		// The entries go into a fragment that is returned; the caller has to append it.
		Node section = document.createDocumentFragment();
		for (NamedValue value : values) {
			Element entry = document.createElement("entry");
			entry.setAttribute("name", value.getName() == null ? "" : value.getName());
			entry.setAttribute("value", value.getValue() == null ? "" : value.getValue());
			// Written as "true" or "false", which readNamedValues parses back.
			entry.setAttribute("enabled", "" + value.isEnabled());
			section.appendChild(entry);
		}
		return section;
	}

	/**
	 * A line break followed by one tab per level.
	 */
	public Node createWhitespace(int level) {
		// Level 2 gives "\n\t\t".
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < level; i++) {
			sb.append('\t');
		}
		return document.createTextNode(sb.toString());
	}

	public Node whitespace(int level) {
		return createWhitespace(level);
	}

	public Node indent(int level) {
		return createWhitespace(level);
	}

}
