/*
 * Checks EmailMessage dot-stuffing and header editing. testLineWriting runs byte arrays through
 * writeDotStuffed into a fresh ByteArrayOutputStream and compares the result with an expected
 * array, then dot-stuffs a file. The other two tests load a message file below sourceFile, read a
 * header value with getHeaderValue and write a derived value back with buildHeaderBlock or
 * setHeader.
 */
package com.velronia.mail.attach;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DotStuffingTest extends TestCase {

	/**
	 * Base directory for the message files read by testFileRoundTrip and testVerifyFile.
	 */
	File sourceFile = new File(
			StringDecoder.decode("")
			);

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * This is a test for the function of dot-stuffing.
	 * 
	 */
	public void testLineWriting() {

		// ASCII codes for carriage return, line feed and period, the bytes that dot-stuffing
		// inspects and emits.
		byte CR = 13, LF = 10, DOT = 46;

		// Check with one line
		byte[] test = new byte[] { 97, 98, 99 };
		// Worked count: three data bytes, then CR LF closing the unterminated last line, then the
		// DOT CR LF terminator, giving 3 + 2 + 3 = 8 bytes.
		byte[] expected = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF };
		EmailMessage message = new EmailMessage(test);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		message.writeDotStuffed(output);
		byte[] actual = output.toByteArray();
		assertEquals(8, actual.length); // Result should be 8
		assertTrue(Arrays.equals(expected, actual));

		// A line starting with a dot gets a second dot
		test = new byte[] { 97, 98, 99, CR, LF, DOT, 101, 102, 103, CR, LF };
		// The DOT after the first CR LF starts a line, so it is doubled; the rest passes through
		// and the terminator is appended.
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, 101, 102, 103, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// Input ending with CR LF
		test = new byte[] { 97, 98, 99, CR, LF };
		// Input already ending in CR LF gets no second line break, only the terminator.
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// A line holding a single dot
		test = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF };
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// A single dot line followed by more text
		test = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF, 120, 121, 122 };
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, 120, 121, 122, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// No dot stuffing should be done when the dot is not at the start of a line
		test = new byte[] { 97, 98, 99, DOT, 120, CR, LF, 120, 121, 122 };
		// Here the DOT follows data bytes in mid-line and is copied unchanged.
		expected = new byte[] { 97, 98, 99, DOT, 120, CR, LF, 120, 121, 122, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// More than one byte - <CR/LF> . <CR/LF>
		test = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF, 120, 121, 122 };
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, 120, 121, 122, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// More than one occurrence of line separators
		test = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF, DOT, CR, LF, 120, 121, 122 };
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 120, 121, 122, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// Input ending with an empty line
		test = new byte[] { 97, 98, 99, CR, LF, DOT, CR, LF, DOT, CR, LF, 120, 121, 122, CR, LF, CR, LF };
		// The trailing empty line survives as CR LF CR LF before the terminator; it is not merged
		// into the final line break.
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 120, 121, 122, CR, LF, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));

		// test for single \n as line separator
		test = new byte[] { 97, 98, 99, LF, DOT, LF, DOT, LF, 120, 121, 122, LF, LF };
		// Bare LF separators are widened to CR LF, so this expected array equals the one for the
		// CR LF input above.
		expected = new byte[] { 97, 98, 99, CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 120, 121, 122, CR, LF, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		message = new EmailMessage(test);
		message.writeDotStuffed(output);
		actual = output.toByteArray();
		assertTrue(Arrays.equals(expected, actual));


		// Dot-stuff a file

		try {
			File output1 = new File( StringDecoder.decode("") ,StringDecoder.decode(""));
			File input = new File( StringDecoder.decode("") ,StringDecoder.decode(""));
			FileOutputStream out = new FileOutputStream(output1);
			message = new EmailMessage(input);

			// The returned count must exceed the input size, since every expected array above
			// gains at least the three terminator bytes.
			long written = message.writeDotStuffed(out);
			out.close();
			
			assertTrue(written > input.length());

		} catch (IOException e) {
			// Any IOException, including a missing input file, is only printed, so this part
			// cannot fail the test.
			e.printStackTrace();
		}


	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Reads a message file, builds header blocks from its header and prints the result.
	 * 
	 */
	public void testFileRoundTrip() {

		try {

			EmailMessage message = new EmailMessage(new File(sourceFile, StringDecoder.decode("")));

			String header      = message.getHeaderText();
			String testId      = EmailMessage.getHeaderValue(header, "");

			// The new value is a decoded prefix followed by the existing header value testId; the
			// result is the header as a string.
			String newHeader = message.buildHeaderBlock(header, "", new StringBuilder(StringDecoder.decode("")).append(testId).toString(), true);
			assertNotNull( newHeader );

			// This call takes the first call's output as its input, so both edits end up in one
			// header string.
			newHeader = message.buildHeaderBlock(newHeader, StringDecoder.decode(""), StringDecoder.decode(""), true);

			System.out.println(newHeader);

		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before its superclass IOException, or the code
			// would not compile.
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}


	}

	public void testVerifyFile() {

		try {

			EmailMessage message = new EmailMessage(new File(sourceFile, StringDecoder.decode("")));

			String header      = message.getHeaderText();
			String testId      = EmailMessage.getHeaderValue(header, "");

			// setHeader must return true; the header is then read back from the same message and
			// printed.
			boolean modified = message.setHeader("", new StringBuilder(StringDecoder.decode("")).append(testId).toString(), true);
			assertTrue( modified );

			System.out.println(message.getHeaderText());


		} catch (IOException e) {
			fail(e.getMessage());
		}

	}

}
