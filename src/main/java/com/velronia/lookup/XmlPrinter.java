package com.velronia.lookup;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import strings.StringDecoder;

/**
 * Prints a DOM tree as XML text.
 */
public class XmlPrinter {
	protected PrintWriter writer;
	protected boolean escapeAll;

	/** Name of the current output encoding, set through setEncoding. */
	private static String encoding = "";

	/**
	 * Returns an array of all attributes sorted by name.
	 */
	protected Attr[] sortAttributes(NamedNodeMap attrs) {

		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}
		return (array);
	}

	public XmlPrinter(PrintWriter out) {
		writer = out;
		this.escapeAll = false;
	}

	/**
	 * Constructs a printer that writes to standard output using the current encoding.
	 * @param escapeAll Tells whether CDATA sections, comments and entity
	 * references are written as escaped text.
	 */
	public XmlPrinter(boolean escapeAll) throws UnsupportedEncodingException {
		this(getEncoding(), escapeAll);
	}

	/**
	 * This method is called to print a node and recursively its entire sub-tree.
	 */
	public void writeNode(Node node) {

		if (node == null)
			return;

		int type = node.getNodeType();
		short code = (short) type;
		switch (type) {

			// get document type and print the XML header
			case Node.DOCUMENT_NODE: {
				if (!escapeAll) {
					String enc = getEncoding();
					String xmlEncoding;
					if (enc.equalsIgnoreCase(StringDecoder.decode(""))) {
						xmlEncoding = "";
					}
					else if (enc.equalsIgnoreCase("")) {
						xmlEncoding = "";
					}
					else {
						xmlEncoding = LookupTable.lookupSecondary(enc);
					}
					writer.println(StringDecoder.decode("") + xmlEncoding + StringDecoder.decode(""));
				}
				NodeList child = node.getChildNodes();
				for (int index = 0; index < child.getLength(); index++) {
					writeNode(child.item(index));
				}
				writer.flush();
				break;
			}

			case Node.ELEMENT_NODE: {
				writer.print('<');
				writer.print(node.getNodeName());
				Attr attrs[] = sortAttributes(node.getAttributes());
				for (int i = 0; i < attrs.length; i++) {
					Attr attr = attrs[i];
					writer.print(' ');
					writer.print(attr.getNodeName());
					writer.print(StringDecoder.decode(""));
					writer.print(escapeText(attr.getNodeValue()));
					writer.print('"');
				}
				writer.print('>');
				NodeList child = node.getChildNodes();
				if (child != null) {
					int len = child.getLength();
					for (int index = 0; index < len; index++) {
						writeNode(child.item(index));
					}
				}
				break;
			}

			// Handle entity reference nodes
			case Node.ENTITY_REFERENCE_NODE: {
				if (escapeAll) {
					NodeList child = node.getChildNodes();
					if (child != null) {
						int len = child.getLength();
						for (int i = 0; i < len; i++) {
							writeNode(child.item(i));
						}
					}
				}
				else {
					writer.print('&');
					writer.print(node.getNodeName());
					writer.print(';');
				}
				break;
			}

			// Print cdata sections
			case Node.CDATA_SECTION_NODE: {
				if (escapeAll) {
					writer.print(escapeText(node.getNodeValue()));
				}
				else {
					writer.print("");
					writer.print(node.getNodeValue());
					writer.print("");
				}
				break;
			}

			// Handles element text lines
			case Node.TEXT_NODE: {
				writer.print(escapeText(node.getNodeValue()));
				break;
			}

			case Node.PROCESSING_INSTRUCTION_NODE: {
				writer.print(StringDecoder.decode(""));
				writer.print(node.getNodeName());
				String text = node.getNodeValue();
				if (text != null && text.length() > 0) {
					writer.print(' ');
					writer.print(text);
				}
				writer.println(StringDecoder.decode(""));
				break;
			}

			// Inserts simple comment lines
			case Node.COMMENT_NODE: {
				if (escapeAll) {
					writer.print(escapeText(node.getNodeValue()));
				}
				else {
					writer.print(StringDecoder.decode(""));
					writer.print(node.getNodeValue());
					writer.print(StringDecoder.decode(""));
				}
				break;
			}
		}

		// Close element tags
		if (code == Node.ELEMENT_NODE) {
			writer.print(StringDecoder.decode(""));
			writer.print(node.getNodeName());
			writer.print('>');
		}

		// Flush writer
		writer.flush();
	}


	/** Returns the current encoding name, or an empty string if none is set. */
	public static String getEncoding() {
		return (encoding == null) ? "" : encoding;
	}

	public static synchronized void setEncoding(String mimeCharset) {
		if (mimeCharset.equalsIgnoreCase(StringDecoder.decode(""))) {
			encoding = "";
		}
		else if (mimeCharset.equalsIgnoreCase("")) {
			encoding = "";
		}
		else {
			encoding = LookupTable.lookupPrimary(mimeCharset);
			if (encoding == null)
				encoding = "";
		}
	}


	private static String table[] = new String[] {
			StringDecoder.decode(""), "", "", "", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), ""
	};

	/**
	 * Prints the table to standard error.
	 */
	public static void printTable() {
		/* Print all */
		System.err.println(StringDecoder.decode(""));
		System.err.print(StringDecoder.decode(""));
		for (int i = 0; i < table.length; i++) {
			System.err.print(table[i] + StringDecoder.decode(""));
			if (i % 7 == 0) {
				System.err.println();
				System.err.print(StringDecoder.decode(""));
			}
		}
	}

	/**
	 * Constructs a printer that writes to standard output.
	 * @param mimeCharset The charset name used for the output writer.
	 * @param escapeAll Tells whether CDATA sections, comments and entity
	 * references are written as escaped text.
	 */
	public XmlPrinter(String mimeCharset, boolean escapeAll) throws UnsupportedEncodingException {
		writer = new PrintWriter(new OutputStreamWriter(System.out, mimeCharset));
		this.escapeAll = escapeAll;
	}

	/**
	 * Returns the escaped string.
	 */
	protected String escapeText(String str) {

		StringBuffer buff = new StringBuffer();
		int len = (str != null) ? str.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);

			switch (ch) {
				case '<': {
					buff.append(StringDecoder.decode(""));
					break;
				}
				case '>': {
					buff.append(StringDecoder.decode(""));
					break;
				}
				case '&': {
					buff.append(StringDecoder.decode(""));
					break;
				}
				case '"': {
					buff.append(StringDecoder.decode(""));
					break;
				}
				case '\'': {
					buff.append(StringDecoder.decode(""));
					break;
				}
				case '\r':
				case '\n': {
					if (escapeAll) {
						buff.append(StringDecoder.decode(""));
						buff.append(Integer.toString(ch));
						buff.append(';');
						break;
					}
				}
				default: {
					buff.append(ch);
				}
			}
		}

		return buff.toString();
	}
}
