package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * <p>Title: ReplacerTest</p>
 * <p>Description: Tests text replacement done by MessageContentFilter.</p>
 */
public class ReplacerTest extends TestCase implements TagEncoder  {
	
	String search;
	String replacement;
	public ReplacerTest() {
		super();
		search = "";
		replacement = "";
		
	}


	public void testReplacements() {
		checkFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		checkFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		checkFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		checkFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	/**
	 * Finds a replacement for the text passed
	 * @param param - the text to search in
	 * @return  - null, if the search text is not found, otherwise, the replaced text
	 */
	@Override
	public String apply(String param) {
		return replaceText(param);
	}

	/**
	 * Filters the given file and checks that the output contains the replacement text.
	 * @param file
	 */
	private void checkFile(File file) {
		File expected =  new File(file.getAbsolutePath() + StringDecoder.decode(""));
		if (expected.exists()) 
			expected.delete();
		
		MessageContentFilter replacer = new MessageContentFilter();
		try {
			byte[] source = FileUtils2.readBytes(file);
			
			byte[] out = replacer.filterMessageBytes(source, this, null);
			assertNotNull(out);
			
			// Compare the results
			String str = new String(out);
			FileUtils2.writeFile(expected, out);
			assertTrue( str.indexOf(replacement)>=0 );
			expected.delete();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method does the actual find, replace of the text
	 * @param text
	 * @return
	 */
	private String replaceText(String text) {
		if (text.indexOf(search) >= 0) {
			return text.replaceAll(search, replacement);			
		}
		
		return null;
	}

	/**
	 * Same replacement as apply.
	 */
	@Override
	public String revert(String param) {
		return replaceText(param);
	}
}
