/*
 * Saves a string map to an XML file shaped as SavedMap containing Data and reads it back, using
 * the document, newDocument, findNode, readNamedValues, addNamedValues and saveTo of the
 * superclass.
 */
package com.velronia.lookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlMapStore extends XmlReader {
	private static final String rootTag = "SavedMap";
	private static final String dataTag = "Data";

	public XmlMapStore() {
	}

	/**
	 * Adds entries to the caller's map without clearing it. It returns early and leaves the map
	 * untouched when canLoad rejects the file, and it does nothing when no Data node is found.
	 */
	public void loadMap(File saved, Map<String, String> map) {
		if (!canLoad(saved))
			return;

		Node list = findNode(document, dataTag, 2);
		if (list != null) {
			for (NamedValue value : readNamedValues(list)) {
				// Each pair goes in with getValue() as key and getName() as value; a key already
				// present is overwritten.
				map.put(value.getValue(), value.getName());
			}
		}
	}

	public boolean saveMap(File saved, Map<String, String> map) {
		// Starts a fresh document, dropping any loaded one, and builds one NamedValue per map
		// entry; the result of saveTo is returned.
		document = newDocument();
		Element root = document.createElement(rootTag);
		Element data = document.createElement(dataTag);
		root.appendChild(data);

		List<NamedValue> values = new ArrayList<NamedValue>();
		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			values.add(new NamedValue(key, value, false));
		}

		Node section = addNamedValues(data, values);
		data.appendChild(section);
		document.appendChild(root);

		return saveTo(saved);
	}
}
