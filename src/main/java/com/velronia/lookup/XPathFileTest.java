/*
 * JUnit 3 test that builds an XPathReader twice, first from a string argument and then from a file
 * stream. It checks that a node query returns three nodes and that a string query returns the
 * expected value.
 */
package com.velronia.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

public class XPathFileTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
	}


	
	public void testXPathQueries() {
		try {			
			XPathReader r = new XPathReader(unnamed.A.F(""));
			List<String> box = null;
			try {
				// Each text the expression selects is printed; an XPath error is printed and the
				// test goes on to the file checks.
				for (String text:box = r.selectTextsFromDocument(unnamed.A.F(""))) {					
					System.out.println(text);
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}	
			
			
			File tn = new File(unnamed.A.F(""));
			assertTrue(unnamed.A.F(""), tn.exists());
			
			r = new XPathReader(new FileInputStream(tn));
			assertEquals(3, r.selectDocumentNodes(unnamed.A.F("")).getLength());
			assertEquals(unnamed.A.F(""), r.queryDocument(unnamed.A.F("")));
			
		} catch (IOException err) {
			// Exceptions are printed, not rethrown, so a failing load or query does not fail this
			// test; only assertion failures, which are Errors, do.
			err.printStackTrace();
		} catch (ParserConfigurationException err) {
			err.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
