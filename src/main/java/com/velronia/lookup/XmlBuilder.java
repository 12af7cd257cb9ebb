/*
 * Builds an XML document in memory through the W3C DOM, either as a new document with a root
 * element or as a new element placed under a node of an existing document. That element, held in
 * parent, is the insertion point: each add method creates nodes in the shared document field and
 * appends them under it, in call order. Many short-named methods only forward to addTextElement,
 * addBooleanElement, addLongElement, addMapElements, saveTo or serialize. serialize turns the tree
 * into text by saving it to a temporary file and reading that file back.
 */
package com.velronia.lookup;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import strings.StringDecoder;

/**
 * Simplifies the construction of XML documents using the W3C DOM.
 */
public class XmlBuilder extends XmlReader {

	/**
	 * Element under which every add method appends; it is set once by a constructor and has no
	 * setter, so nested content needs a second builder made with the three-argument constructor.
	 */
	private Element parent;

	/**
	 * Replaces the inherited document with a new one whose only child is the root element named
	 * rootTag.
	 */
	public XmlBuilder(String rootTag) {
		document = newDocument();
		parent = document.createElement(rootTag);
		document.appendChild(parent);
	}

	/**
	 * Shares the given document and adds a new tagName element as the last child of position, so
	 * position must belong to that document; the new element becomes this builder's insertion
	 * point.
	 */
	public XmlBuilder(Document document, Node position, String tagName) {
		this.document = document;
		this.parent = document.createElement(tagName);
		position.appendChild(parent);
	}


	/**
	 * Appends a node to the root element of this builder.
	 */
	public void appendNode(Node item) {
		parent.appendChild(item);
	}

// -------   ADD TEXT CHILDREN   -------

	public Node addChildText(String name, String value) {
		// A null value is written as an empty string rather than passed on.
		if (value == null)
			value = "";
		return createChild(this.parent, name, value);
	}

	/**
	 * Creates the element with a single text child and returns it, so callers can still add
	 * attributes or children to it.
	 */
	public Node addTextElement(String name, String value) {
		if (value == null)
			value = "";
		Element element = document.createElement(name);
		element.appendChild(document.createTextNode(value));
		parent.appendChild(element);
		return element;
	}

	public Node addBooleanElement(String name, boolean value) {
		// String concatenation gives "true" or "false" as the element text.
		return addTextElement(name, "" + value);
	}

	public Node addLongElement(String name, long value) {
		// Written as decimal text, for example -42 becomes "-42".
		return addTextElement(name, "" + value);
	}

	/**
	 * Wraps value in a CDATA section instead of a text node, so its characters are kept as written
	 * rather than treated as text to escape.
	 */
	public Node addCDataElement(String name, String value) {
		if (value == null)
			value = "";
		Element element = document.createElement(name);
		element.appendChild(document.createCDATASection(value));
		parent.appendChild(element);
		return element;
	}

	public void addTextList(String listTag, String itemTag, List<String> items) {
		addListElements(listTag, itemTag, items, false);
	}

	/**
	 * The whole list element is built first and attached under parent only after all items, with
	 * one itemTag child per item in list order; an empty list yields an empty listTag element.
	 */
	public void addListElements(String listTag, String itemTag, List<String> items, boolean cDataWrapper) {
		Element list = document.createElement(listTag);
		for (String item : items) {
			Element element = document.createElement(itemTag);
			if (cDataWrapper)
				element.appendChild(document.createCDATASection(item));
			else
				element.appendChild(document.createTextNode(item));
			list.appendChild(element);
		}
		parent.appendChild(list);
	}

	public void addMapElements(String mapTag, String itemTag, Map<String, String> map) {
		Element list = document.createElement(mapTag);
		// Items follow the map's key iteration order, so a HashMap gives no fixed order.
		for (String name : map.keySet()) {
			String value = map.get(name);
			Element element = document.createElement(itemTag);
			Text node = document.createTextNode(value);
			element.setAttribute("", name);
			element.appendChild(node);
			list.appendChild(element);
		}
		parent.appendChild(list);
	}

	/**
	 * Goes through disk: saveTo writes the tree to the temporary file, readText reads the text
	 * back, and the file is then removed.
	 */
	public String serialize() throws IOException {
		File temp = File.createTempFile(StringDecoder.decode(""), null);
		saveTo(temp);
		String serialized = FileUtils2.readText(temp);
		temp.delete();
		return serialized;
	}

	public Node addText(String name, String value) {
		return addTextElement(name, value);
	}

	public Node addString(String name, String value) {
		return addTextElement(name, value);
	}

	public Node add(String name, String value) {
		return addTextElement(name, value);
	}

	public Node addElement(String name, String value) {
		return addTextElement(name, value);
	}

	public Node setValue(String name, String value) {
		return addTextElement(name, value);
	}

	public Node addOptional(String name, String value) {
		return addTextElement(name, value);
	}

	public Node addBoolean(String name, boolean value) {
		return addBooleanElement(name, value);
	}

	public Node addLong(String name, long value) {
		return addLongElement(name, value);
	}

	public Node addInt(String name, int value) {
		// The int widens to long, so the output is the same decimal text that addLong would give.
		return addLongElement(name, value);
	}

	public Node setInt(String name, int value) {
		return addLongElement(name, value);
	}

	public void addNode(String mapTag, String itemTag, Map<String, String> map) {
		addMapElements(mapTag, itemTag, map);
	}

	public boolean writeTo(File file) {
		return saveTo(file);
	}

	public String build() throws IOException {
		return serialize();
	}

	public String toXml() throws IOException {
		return serialize();
	}
}
