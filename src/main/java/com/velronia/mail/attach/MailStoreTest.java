/*
 * JUnit 3 tests for AddressUtils and SmtpSettings. They cover address normalization, header
 * decoding, number checks, part extraction from fixture message files, building and saving
 * messages, and calls that open network connections. setUp and tearDown only delegate to TestCase,
 * so the tests share no state and each builds its own inputs. Most tests assert counts, lengths or
 * non-null results. testPrintMessages and testMainRun only print, and testPrintMessages and
 * testCollectStrings print some exceptions instead of failing.
 */
package com.velronia.mail.attach;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailStoreTest extends TestCase {

	/**
	 * Both a decoded input and a blank literal input must normalize to an empty result.
	 */
	public void testEmptyEncoding() {
		String enc = StringDecoder.decode("");
		String result = AddressUtils.normalize(enc);
		assertEquals("", result);

		enc = "";
		result = AddressUtils.normalize(enc);
		assertEquals("", result);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Needs the host file and a reachable server. Any exception becomes a test failure that
	 * carries its message.
	 */
	public void testSearchAcrossFolders() {
		try {
			// The host name is read from a file rather than given inline.
			String host = FileUtils2.readText(StringDecoder.decode(""));
			String user = StringDecoder.decode("");
			String folder1 = "";
			String folder2 = "";
			String passwordFile = "";
			String password = StringDecoder.decode("");
			String whiteFile = StringDecoder.decode("");
			boolean startAtEnd = true;
			boolean keepMsg = true;
			boolean useNts = false;
			String iterationType = StringDecoder.decode("");
			String purgeDays = StringDecoder.decode("");
			List<File> files = new ArrayList<File>();
			files.add(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			// Opens a store with a one-file list, then again with another user and a null list.
			// Both calls must return non-null.
			Object store = AddressUtils.openStore(host, user, folder1, folder2, passwordFile, password, whiteFile, startAtEnd, keepMsg, useNts, iterationType, purgeDays, files);
			assertNotNull(store);
			user = StringDecoder.decode("");
			store = AddressUtils.openStore(host, user, folder1, folder2, passwordFile, password, whiteFile, startAtEnd, keepMsg, useNts, iterationType, purgeDays, null);
			assertNotNull(store);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Loads fixture messages from files and checks how many parts extractParts returns for each.
	 * The first two fixtures also check the single part's index against fixed values.
	 */
	public void testListMessages() {
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			MimeMessage msg = AddressUtils.loadMessage(file);
			List<MailPart> parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(1, parts.size());
			assertEquals(1290, parts.get(0).getIndex());
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(1, parts.size());
			assertEquals(18740349, parts.get(0).getIndex());

			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(4, parts.size());
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(0, parts.size());
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(1, parts.size());
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			parts = AddressUtils.extractParts(msg, true, true);
			assertEquals(0, parts.size());
			
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = AddressUtils.loadMessage(file);
			// With false as the first flag, this fixture must yield exactly two parts.
			parts = AddressUtils.extractParts(msg, false, true);
			assertEquals(2, parts.size());
			for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
				MailPart part = (MailPart) iterator.next();
				// Byte lengths are asserted only for parts whose decoded text matches one of two
				// decoded names, ignoring case. Other parts are not checked.
				if (part.getDecodedText().equalsIgnoreCase(StringDecoder.decode(""))) {
					assertEquals(5702513, part.getBytes().length);
				}
				if (part.getDecodedText().equalsIgnoreCase(StringDecoder.decode(""))) {
					assertEquals(560196, part.getBytes().length);
				}
			}
			
			Vector v = new Vector();
			// collectParts fills the Vector from the same last message and must report five. Each
			// part is then printed as its file name and raw content type.
			int count = AddressUtils.collectParts(msg, v, true);
			assertEquals(5, count);
			for (Iterator iterator = v.iterator(); iterator.hasNext();) {
				MailPart mailPart = (MailPart) iterator.next();
				System.out.println(mailPart.getFilename() + StringDecoder.decode("") + mailPart.getRawContentType());
			}
		} catch (IOException e) {
			fail(e.getMessage());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testPrintMessages() {
		String host = "";
		String user = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		String folderName = StringDecoder.decode("");
		String routeTo = StringDecoder.decode("");

		// The user and the password are each passed twice. The null argument and the false flag go
		// through as given.
		AddressUtils mailStore = new AddressUtils(host, user, password, folderName, user, StringDecoder.decode(""), password, null, routeTo, false);

		try {
			Message[] msgs;
			// Connects, selects a folder with the value 10, and prints each message's number,
			// subject and sent date. Exceptions are only printed, so the test passes even when the
			// connection fails.
			mailStore.connect(StringDecoder.decode(""), false);
			mailStore.selectFolder(StringDecoder.decode(""), 10, false);

			msgs = mailStore.getMessages();
			for (Message message : msgs) {
				System.out.println(message.getMessageNumber() + StringDecoder.decode("") + message.getSubject() + StringDecoder.decode("") + message.getSentDate());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testMainRun() {
		AddressUtils store = new AddressUtils();
		// probe gets a decoded host and the number 25. Its int result is printed, not asserted.
		int seconds = store.probe(StringDecoder.decode(""), 25);
		System.out.println(seconds);
	}

	/**
	 * Builds a message from each of three source files with the same one-attachment list and saves
	 * each to the same destination. Only the file's existence is asserted.
	 */
	public void testSaveMessages() {
		List<File> files = new ArrayList<File>();
		files.add(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		File destFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		AddressUtils store = new AddressUtils();
		try {
			MimeMessage msg = store.buildMessage(new File(StringDecoder.decode(""), StringDecoder.decode("")), files);
			AddressUtils.saveMessage(msg, destFile);
			assertTrue(destFile.exists());

			msg = store.buildMessage(new File(StringDecoder.decode(""), StringDecoder.decode("")), files);
			AddressUtils.saveMessage(msg, destFile);
			assertTrue(destFile.exists());

			msg = store.buildMessage(new File(StringDecoder.decode(""), StringDecoder.decode("")), files);
			AddressUtils.saveMessage(msg, destFile);
			assertTrue(destFile.exists());

		} catch (MessagingException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}

	}

	public void testReadLines() {
		String host = StringDecoder.decode("");
		int port = 12500;
		String user = "";
		String folder = StringDecoder.decode("");
		int state = 1;
		StringBuffer lines = new StringBuffer();

		// The first two calls, with different ports and states, must each return 1 and leave the
		// buffer empty.
		int count = AddressUtils.fetchLines(host, port, user, folder, state, lines);
		assertEquals(1, count);
		assertEquals(0, lines.length());

		count = AddressUtils.fetchLines(host, 22500, user, folder, 2, lines);
		assertEquals(1, count);
		assertEquals(0, lines.length());

		// After the folder changes and the buffer is cleared, the count must be 2 and some text
		// must have been appended.
		folder = StringDecoder.decode("");
		lines.setLength(0);
		count = AddressUtils.fetchLines(host, port, user, folder, state, lines);
		assertEquals(2, count);
		assertTrue(lines.length() > 0);

	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testUnquote() {
		String str = StringDecoder.decode("");
		// Each pair passes a decoded header value to decodeHeader with false and compares the
		// result with a decoded expected value.
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);

		str = StringDecoder.decode("");
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);

		str = StringDecoder.decode("");
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);

		str = StringDecoder.decode("");
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);

		str = StringDecoder.decode("");
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);

		str = StringDecoder.decode("");
		str = AddressUtils.decodeHeader(str, false);
		assertEquals(StringDecoder.decode(""), str);
	}

	public void testIsNumeric() {
		String number = AddressUtils.generateNumber();
		assertTrue(AddressUtils.isNumeric(number));

		// A random integer between 1000 and 10000, multiplied by BASE_VALUE and turned into a
		// String by concatenation, must count as numeric.
		number = FileUtils2.randomInt(1000, 10000) * AddressUtils.BASE_VALUE + "";
		assertTrue(AddressUtils.isNumeric(number));

		// A decoded non-number and null must both be rejected. The cast fixes the null argument's
		// type to String.
		number = StringDecoder.decode("");
		assertFalse(AddressUtils.isNumeric(number));

		assertFalse(AddressUtils.isNumeric((String) null));

	}

	public void testCollectStrings() {
		String host = StringDecoder.decode("");
		String user = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		String folderName = StringDecoder.decode("");
		int port = 3143;
		char mode = 'I';
		int interval = 1;
		int days = 1;
		int limit = 12500;

		// The first SmtpSettings is replaced on the next line, so only the second one's arguments
		// reach AddressUtils.
		SmtpSettings settings = new SmtpSettings(StringDecoder.decode(""), 993, host, user, password, folderName, mode, 587, interval, days);
		settings = new SmtpSettings(StringDecoder.decode(""), port, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), mode, limit, interval, days);
		AddressUtils store = new AddressUtils(settings);
		List<String> strings = new ArrayList();
		try {
			byte count = 3;
			// process takes a byte count and fills strings. On a mismatch, the collected strings
			// are printed before the assertion fails.
			byte actual = store.process(count, strings);
			if (actual != count) {
				for (Iterator iterator = strings.iterator(); iterator.hasNext();) {
					String str = (String) iterator.next();
					System.out.println(StringDecoder.decode("") + str);
				}
			}
			assertEquals(count, actual);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

}
