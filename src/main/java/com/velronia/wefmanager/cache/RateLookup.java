package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.errors.CodedException;
import com.velronia.wefmanager.branding.ProductInfo2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class RateLookup extends XmlReader {

	/** Path of the rates file */
	private String ratesPath;

	/**
	 * Get the rate for regionFrom (row) and RegionTo (col)
	 * 
	 * @return The rate from the configuration -1 in case of errors
	 */
	public double getRate(int regionFrom, int regionTo) {
		// ----------------------------------------------------------------------------------------
		// Read the file and scan the rate entries for the matching region pair
		// ----------------------------------------------------------------------------------------
		try {

			// Load settings from file
			if (ratesPath == null) {
				String productInfoVersion = new StringBuilder(String.valueOf(ProductInfo2.getInstance().getVersionString(false))).append(StringDecoder.decode("")).toString();
				ratesPath = FileUtils2.resolvePath(productInfoVersion);
			}

			this.parseText(FileUtils2.readFileAsText(ratesPath));

			Node root = findNode(StringDecoder.decode(""), 2);

			if (root != null) {
				Node s1;
				int i = 0;

				Element e1;
				while ((i < 10000) && (root != null)) {
					// Next entry
					if (root.getNodeType() == Node.ELEMENT_NODE) {
						try {
							e1 = (Element) root;
							int rFrom = Integer.parseInt(e1.getAttribute(StringDecoder.decode("")));
							int rTo = Integer.parseInt(e1.getAttribute(StringDecoder.decode("")));
							double rate = Double.parseDouble(e1.getAttribute(StringDecoder.decode("")));
							if ((rFrom == regionFrom) && (rTo == regionTo)) {
								return rate;
							}
						} catch (Exception ex) {
						}
					}
					s1 = root.getNextSibling();
					root = s1;
					i++;
				}
				// No matching entry
				return -1;
			} else {
				return -1;
			}
		} catch (CodedException ex) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
		}
		return -1;

	}

	public static void main(String[] args) {
		RateLookup rl = new RateLookup();
		System.out.println(StringDecoder.decode("") + FileUtils2.formatDouble(rl.getRate(28, 1)));
		System.out.println(StringDecoder.decode("") + FileUtils2.formatDouble(rl.getRate(33, 1)));
		System.out.println(StringDecoder.decode("") + FileUtils2.formatDouble(rl.getRate(34, 1)));
	}

}
