/*
 * Reads and writes named configuration parameters as an XML file in the configuration directory
 * that AppConfig reports, moving them to and from a SettingsStore. load walks the element children
 * of the parameters element, turns each one into a ConfigParameter, and puts its name, value and
 * type into the store. save builds a new document from the store's parameters and writes it over
 * the file. Values whose names are in the set given to the constructor are written hex-encoded and
 * flagged as encrypted, and load hex-decodes a value when that flag matches.
 */
package com.velronia.sradef.config;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import unnamed.StringDecoder;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigFileStore extends XmlReader {

	private static final String FILE_NAME = "AppConfig.xml";
	/**
	 * Names whose values save hex-encodes. It is never null after construction, because the
	 * constructor replaces null with an empty set.
	 */
	private Set<String> encryptedNames;

	/**
	 * The path is plain concatenation, so the configuration directory must already end with a
	 * separator.
	 */
	private String getFilePath() {
		return AppConfig.getInstance().getConfigDir() + FILE_NAME;
	}

	/**
	 * Returns false without touching the store when the file is missing or not well-formed. It
	 * also returns false when any exception escapes the loop, and parameters already put before
	 * that failure stay in the store.
	 */
	public boolean load(SettingsStore store) {
		
		File file = new File(getFilePath());
		if (!file.exists())
			return false;

		if (!isWellFormed(getFilePath()))
			return false;

		try {
			// Only direct children of the parameters element are read. Whitespace text nodes, such
			// as the indentation that save writes, are skipped by the element-type check.
			NodeList nodes = findElement("parameters", 2).getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					// An element needs a name plus the two decoded attributes read below for value
					// and type. An element missing any of them is logged and skipped, and the load
					// goes on.
					if (element.hasAttribute("name")
							&& element.hasAttribute(StringDecoder.decode(""))
							&& element.hasAttribute(StringDecoder.decode(""))) {

						ConfigParameter parameter = new ConfigParameter();
						parameter.setName(element.getAttribute("name"));

						// A value flagged as encrypted goes through FileUtils2.fromHex with radix
						// 16, matching the toHex call in save. Any other value is taken verbatim.
						if (element.getAttribute("encrypted") != null && element.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode("")))
							parameter.setValue(FileUtils2.fromHex(element.getAttribute(StringDecoder.decode("")), 16));
						else
							parameter.setValue(element.getAttribute(StringDecoder.decode("")));

						// A type that is not a valid short, such as "abc" or "70000" (above
						// 32767), logs a warning and falls back to TYPE_TEXT, so the parameter is
						// still kept.
						try {
							parameter
									.setType(Short.parseShort(element.getAttribute(StringDecoder.decode(""))));
						} catch (NumberFormatException nfe) {
							PerfLog
									.log3(
											PerfLog.WARN,
											this,
											StringDecoder.decode("") + parameter.getName() + StringDecoder.decode(""));
							parameter.setType(ConfigParameter.TYPE_TEXT);
						}

						store.put(
								parameter.getName(),
								parameter.getValue(),
								parameter.getType());

					} else {
						PerfLog
								.log3(
										PerfLog.WARN,
										this,
										StringDecoder.decode(""));
					}
				}
			}
		} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
				return false;
		}
		return true;

	}

	/**
	 * retVal is never changed, so the result is true whenever the method returns normally.
	 */
	public boolean save(SettingsStore store) {
		boolean retVal = true;
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + getFilePath());

		// This replaces the inherited document, so the file is rebuilt from the store alone and
		// earlier content is not merged.
		document = createDocument();

		Node root = this.document.createElement(StringDecoder.decode(""));
		this.document.appendChild(root);
		Node parameters;
		parameters = this.document.createElement("parameters");
		// The whitespace levels 0, 1 and 2 set the indentation: parameter elements at level 2
		// inside parameters at level 1.
		root.appendChild(createWhitespace(1));
		root.appendChild(parameters);

		Iterator it = store.getParameters().values().iterator();
		while (it.hasNext()) {
			ConfigParameter parameter = (ConfigParameter) it.next();
			Element element = this.document.createElement("parameter");
			element.setAttribute("name", parameter.getName());
			
			// The name must match exactly for the value to be hex-encoded and flagged.
			if (encryptedNames.contains(parameter.getName())) {
				element.setAttribute(StringDecoder.decode(""), FileUtils2.toHex(parameter.getValue(), 16));
				element.setAttribute("encrypted", StringDecoder.decode(""));
			} else 
				element.setAttribute(StringDecoder.decode(""), parameter.getValue());
			
			// The short type is written as decimal text, which load parses back with
			// Short.parseShort.
			element.setAttribute(StringDecoder.decode(""), "" + parameter.getType());

			parameters.appendChild(createWhitespace(2));
			parameters.appendChild(element);
		}
		parameters.appendChild(createWhitespace(1));
		root.appendChild(createWhitespace(0));

		writeDocument(getFilePath());
		return retVal;

	}

	/**
	 * null means no parameter is encoded. A non-null set is kept by reference, so later changes
	 * the caller makes to it affect save.
	 */
	public ConfigFileStore(Set<String> encryptedNames) {
		if (encryptedNames == null)
			this.encryptedNames = new HashSet<String>();
		else
			this.encryptedNames = encryptedNames;
	}
}
