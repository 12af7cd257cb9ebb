/*
 * Checks that HtmlExtractor finds one primary value and two comments in one fixture, and that
 * populate fills two HeaderRules with values from a second fixture. An IOException is only printed
 * and the test method returns without an assertion failure.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.velronia.http.client.HeaderRule;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class PropertyFileTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParsing() {
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			HtmlExtractor htmlExtractor = new HtmlExtractor(FileUtils2.readFile(file));
			
			assertEquals(1, htmlExtractor.getPrimaryValues().size());
			
			List<String> listOfComments = htmlExtractor.getComments();
			assertEquals(2, listOfComments.size());
			// These checks assume getComments returns the comments in a fixed order.
			assertTrue(listOfComments.get(0).contains(StringDecoder.decode("")));
			assertTrue(listOfComments.get(1).contains(StringDecoder.decode("")));
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			htmlExtractor = new HtmlExtractor(FileUtils2.readFile(file));
			List<HeaderRule> metaRules = new ArrayList<HeaderRule>();
			// Each rule starts with an empty value, and populate is expected to set it on the same
			// objects that the assertions read back.
			metaRules.add(new HeaderRule(StringDecoder.decode(""), ""));
			metaRules.add(new HeaderRule(StringDecoder.decode(""), ""));
			
			htmlExtractor.populate(metaRules);
			assertEquals(StringDecoder.decode(""), metaRules.get(0).getValue());
			assertEquals(StringDecoder.decode(""), metaRules.get(1).getValue());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
