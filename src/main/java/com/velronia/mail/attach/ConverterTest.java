/*
 * Runs PlainToHtmlConverter over a fixed series of sample message files and asserts, for each
 * sample, whether a converted message comes back. Each step prints a label, builds a File, wraps
 * it in an EmailMessage and calls convert. Non-null results are written to one shared throw-away
 * output file. The samples that expect null match the paths where convert returns null: an
 * already-HTML or non-multipart message, a multipart with no text/plain part ahead of an HTML one,
 * or any exception during conversion.
 */
package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * <p>Title: ConverterTest</p>
 * <p>Description: Test class for the Converter.</p>
 */
public class ConverterTest extends TestCase {

	public ConverterTest() {
		super();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testConvertSamples() {
		File f;
		f = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		
		// Throw-away file for testing
		File output =  new File( StringDecoder.decode(""), StringDecoder.decode(""));
		
		PlainToHtmlConverter converter = new PlainToHtmlConverter();
		
		// Only IOException is caught here, and it becomes a test failure carrying its message; any
		// other exception escapes and errors the test.
		try {
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			byte[] out = converter.convert(new EmailMessage(f));
			assertNotNull(out);
			FileUtils2.writeFile(output, out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNotNull(out);
			FileUtils2.writeFile(output, out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNotNull(out);
			FileUtils2.writeFile(output, out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNotNull(out);
			FileUtils2.writeFile(output, out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			// Some samples expect null, meaning convert left the message unconverted or failed on
			// it, so nothing is written for them.
			assertNull(out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNull(out);
			
			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNull(out);

			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNull(out);

			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNotNull(out);
			FileUtils2.writeFile(output, out);

			System.out.println(StringDecoder.decode(""));
			f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			out = converter.convert(new EmailMessage(f));
			assertNull(out);
			
			
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

}
