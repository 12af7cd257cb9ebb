/*
 * Parses an XML file when constructed and turns the children of the parsed document's first node
 * into a list of Integers. The constructor throws ServiceException if parse reports failure, so a
 * built reader always holds a parsed document. readIntegers reads one attribute from each child
 * element, skips blank values and converts the trimmed rest.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.lookup.XmlReader;
import com.velronia.errors.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class reads a list of integers from an XML file.
 *
 */
public class IntegerListReader extends XmlReader {
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
	public IntegerListReader(String tagFilePath) throws ServiceException {
		if (!parse(FileUtils2.openInputStream(tagFilePath)))
			throw new ServiceException(StringDecoder.decode(""));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public method(s)
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @return the integers read from the child elements
	 */
	public List<Integer> readIntegers() {
		List<Integer> tagIds = new ArrayList<Integer>();
		
		// Only the direct children of the first node are visited; text and comment nodes among
		// them are skipped by the type check below.
		NodeList cList = document.getFirstChild().getChildNodes();
		Element eElement;
		Node cNode;
		String tagString;
		String rawTagString;
		for (int i =0; i < cList.getLength(); i++) {
			cNode = cList.item(i);
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				eElement = (Element) cNode;
				tagString = eElement.getAttribute(StringDecoder.decode("")).trim();
				rawTagString = eElement.getAttribute(StringDecoder.decode(""));
				// DOM getAttribute returns an empty string for a missing attribute, so elements
				// without it are skipped along with blank ones.
				if (tagString.trim().length() == 0)
					; //Ignore
				else  if (rawTagString.equals(StringDecoder.decode(""))) {
					// A non-numeric value such as "1a" throws NumberFormatException, which is not
					// caught and leaves readIntegers; " 12 " becomes 12 after trimming.
					tagIds.add(new Integer(tagString));
				} else {
					tagIds.add(new Integer(new StringBuilder(tagString).toString()));
				}
				
			}
		}
		return tagIds;
	}
	
}
