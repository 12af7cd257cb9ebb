/*
 * Parses an XML document once, either from text fetched over HTTP or from a stream, and keeps it
 * with an XPath object for later queries. load must run before any query method, since it sets
 * both document and xpath; both constructors call it. The document-level methods evaluate against
 * the stored document, while the others take any node, such as one returned by selectNodes.
 */
package com.velronia.lookup;

import com.velronia.codec.HttpClient;
import com.velronia.util.FileUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Evaluates XPath expressions against a parsed XML document.
 */
public class XPathReader {

	/**
	 * Returns empty list if none of the nodes can be resolved using the provided XPath
	 */
	public List<String> selectTexts (Node n, String xPath) throws XPathExpressionException {
		List<String> x = new ArrayList<String>();
		XPathExpression expr = xpath.compile(xPath);
		if (expr == null) { return x; }
		// Evaluated as NODESET so each match is a node; getTextContent joins all descendant text,
		// so a match on <a>x<b>y</b></a> adds "xy".
		NodeList nodeList = (NodeList) expr.evaluate(n, XPathConstants.NODESET);
        
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			x.add(item.getTextContent());
		}

		return x;
	}
	
	private XPath xpath = null; 
	private Document document;
	
	public XPathReader(String url) throws IOException, ParserConfigurationException, SAXException {
		HttpClient client = new HttpClient();
		// Reads the response text with a 30000 timeout value, then wraps the string as a stream so
		// that the shared load path parses it.
		String xml = client.readTextWithTimeout(url, 30000);
		InputStream as = FileUtils2.toInputStream(xml);
		load (as);		
	}

	
	public XPathReader(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		
		load(inputStream);
	}
	
	public void load(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbt = DocumentBuilderFactory.newInstance();
		// external entities are not resolved while parsing
		dbt.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbt.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder b = dbt.newDocumentBuilder();
		
		document = b.parse(inputStream); 
		// A fresh XPath is created on each load, replacing the stored document and xpath together.
		xpath = XPathFactory.newInstance().newXPath();
	}
	
	/**
	 * Return the attribute for the specified tag or default value
	 */
	public String getAttributeOr(Node n, String attrName, String defValue) {	
		// A null node, a node without attributes and a missing attribute all return defValue; for
		// example, getAttributeOr(n, "id", "0") on <a/> returns "0".
		if (n == null) { return defValue; }
		if (!n.hasAttributes()) { return defValue; }
		
		NamedNodeMap attributeMap = n.getAttributes();
		Node node = attributeMap.getNamedItem(attrName);
		if (node != null) { return node.getNodeValue(); }
		
		return defValue;
	}

	/**
	 * Return the attribute for the specified tag or an empty string
	 */
	public String getAttribute(Node n, String attrName) {	
		return getAttributeOr (n, attrName, "");
	}

	public String evaluateString (Node n, String expression) throws XPathExpressionException {		
		// Evaluates as a string: for a node set this is the text of the first match in document
		// order, or an empty string when nothing matches.
		return xpath.evaluate(expression, n);
	}
	
	public NodeList selectNodes (Node node, String xpath) throws XPathExpressionException {
		
		return (NodeList) this.xpath.compile(xpath).evaluate(node, XPathConstants.NODESET);
	}
	
	public List<String> selectTextsFromDocument(String xPath) throws XPathExpressionException {
		return selectTexts (document, xPath);
	}
	public String queryDocument(String xpath) throws XPathExpressionException {
		return this.xpath.evaluate(xpath, document);
	}

	public NodeList selectDocumentNodes (String xpath) throws XPathExpressionException {
		return (NodeList) this.xpath.compile(xpath).evaluate(document, XPathConstants.NODESET);
	}
	
	
	

}
