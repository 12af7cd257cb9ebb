/*
 * Parses a header block, read from a file or a string, into JavaMail InternetHeaders and pulls
 * addresses out of it. Both constructors set valid and, on success, the shared headers field;
 * every accessor reads that field, so each depends on a successful parse. Recipient lookup first
 * tries an originating-IP header, which a system property gates. It then parses Received headers
 * through extractAddressPart and, if that fails, parseAngleAddress, keeping only text that
 * FileUtils2.isValidAddress accepts.
 */
package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;
import com.velronia.cache2.DnsLookup;
import com.velronia.regex.RegexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class HeaderReader {

	/**
	 * InternetHeaders matches header names case-insensitively, so these lowercase spellings still
	 * find mixed-case headers.
	 */
	static final String ORIGINATING_IP_HEADER = "x-originatingip";
	public static final String RECEIVED_HEADER = "received";
	public static final String SUBJECT_HEADER = "Subject";
	private boolean valid = false;
	private File file = null;
	private InternetHeaders headers;

	/**
	 * With a null second argument, InternetHeaders returns only the first value of the header, or
	 * null when the header is absent.
	 */
	public String getHeader(String name) {
		return headers.getHeader(name, null);
	}

	/**
	 * Tries the regex-based extraction first and uses the marker-based parse only if that yields
	 * nothing valid. Null or empty input gives null.
	 */
	public String parseAddress(String line) {
		if (line == null || line.length() == 0) {
			return null;
		}
		String txt = extractAddressPart(line);
		if (txt != null && FileUtils2.isValidAddress(txt)) {
			return txt;
		}

		txt = parseAngleAddress(line);
		return txt != null && FileUtils2.isValidAddress(txt) ? txt : null;
	}

	public String getRecipient() {
		String address = getOriginatingIp();
		if (address != null) {
			return address;
		}

		String receivedHeader = headers.getHeader(RECEIVED_HEADER, null);
		return parseAddress(receivedHeader);

	}

	private String getOriginatingIp() {
		// The originating-IP header is used only when a system property, read with a decoded
		// default, equals a decoded value. Otherwise this returns null and callers fall through to
		// Received parsing.
		if (! System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return null;
		}
		String address;
		address = headers.getHeader(ORIGINATING_IP_HEADER, null);
		if (address == null || address.length() <= 0) {
			return null;
		}
		if (FileUtils2.isValidAddress(address)) {
			return address;
		}
		return null;
	}

	/**
	 * valid ends true only when the file opens and its headers parse without an exception.
	 */
	private void loadHeaders() {
		try {
			InputStream ins = new FileInputStream(file);
			headers = new InternetHeaders(ins);
			ins.close();
			valid = true;

		} catch (IOException e) {
			valid = false;
		} catch (MessagingException e) {
			valid = false;
		}
	}

	/**
	 * InternetHeaders treats the second argument as the delimiter that joins repeated values, not
	 * as a fallback. An absent header still gives null.
	 */
	public String getHeader(String name, String def) {
		return headers.getHeader(name, def);
	}

	public String getHeader2(String name) {
		return getHeader(name, StringDecoder.decode(""));
	}

	public boolean isValid() {
		return valid;
	}

	public String getAllRecipients() {
		// A non-blank X-SMRecipient header wins outright. If it repeats, its values are joined
		// with getHeader2's delimiter.
		String recipient = getHeader2("X-SMRecipient");
		if (recipient != null && recipient.trim().length() > 0) {
			return recipient;
		}

		// getMatchingHeaders returns the headers whose names appear in this array, so these
		// headers are collected, not dropped.
		String[] headersToDiscard = { "", StringDecoder.decode("") };
		Enumeration list = headers.getMatchingHeaders(headersToDiscard);
		StringBuffer all = new StringBuffer();

		while (list.hasMoreElements()) {
			Header header = (Header) list.nextElement();
			if (header == null) {
				continue;
			}
			// Each value is cleaned and joined with a decoded separator. With no matching headers
			// the result is an empty string.
			String addr = AddressUtils.cleanAddress(header.getValue());
			if (all.length() == 0) {
				all.append(addr);
			} else {
				all.append(StringDecoder.decode("")).append(addr);
			}

		}
		return all.toString();

	}

	private String parseAngleAddress(String txt) {
		if (txt == null) {
			return null;
		}
		txt = FileUtils2.trimValue(txt);
		try {
			// The text is lowercased before the searches, so the returned text is lowercase too.
			txt = txt.toLowerCase();
			int st = txt.indexOf(StringDecoder.decode(""));
			int end = txt.indexOf(StringDecoder.decode(""));
			if (st == -1 || end == -1) {
				return null;
			}
			if (end < st) {
				return null;
			}
			// Takes the text from four characters past the start marker up to the end marker. If
			// end falls inside those four characters, substring throws and the catch returns null.
			txt = txt.substring(st + 4, end);
			txt = txt.trim();
			if (txt.indexOf(' ') != -1) {
				return null;
			}
			// Text with an inner space was rejected above. The remaining token goes through
			// DnsLookup, and its answer is returned as is.
			return DnsLookup.getInstance().lookupValue(null, txt);
		} catch (Throwable t) {
			return null;
		}
	}

	public String getSubject() {
		return getHeader(HeaderReader.SUBJECT_HEADER, StringDecoder.decode(""));
	}

	/**
	 * Null or empty text leaves the reader invalid, with no headers loaded.
	 */
	public HeaderReader(String txt) {
		valid = false;
		if (txt == null || txt.length() <= 0) {
			valid = false;
			return;
		}
		parseHeaders(txt);

	}

	private void parseHeaders(String txt) {
		try {
			headers = new InternetHeaders(FileUtils2.toInputStream(txt));
			valid = true;
		} catch (MessagingException e) {
			valid = false;
		}

	}

	// Extracts whatever looks like an address; the argument may be a whole header line or just an address.
	public String extractAddressPart(String txt) {
		String regex = StringDecoder.decode("");
		// The code treats an empty result as no match. A match from the first pattern has its
		// first and last characters stripped.
		String result = RegexUtil.firstMatch(txt, regex);
		if (result.length() == 0) {
			result = RegexUtil.firstMatch(txt, StringDecoder.decode(""));
		} else {
			result = result.substring(1, result.length() - 1);
		}

		// A two-character first match is empty after stripping, so it falls through to the third
		// pattern here.
		if (result.length() == 0) {
			result = RegexUtil.firstMatch(txt, StringDecoder.decode(""));
		} else {
			// A result that starts with either decoded prefix loses its first and last characters.
			if (result.startsWith(StringDecoder.decode("")) || result.startsWith(StringDecoder.decode(""))) {
				result = result.substring(1, result.length() - 1);
			}

		}
		if (result.length() == 0) {
			result = RegexUtil.firstMatch(txt, StringDecoder.decode(""));
		}

		return result;
	}

	/**
	 * A missing file leaves valid false and headers unset. An existing file is parsed by
	 * loadHeaders.
	 */
	public HeaderReader(File file) {
		valid = false;
		this.file = file;
		valid = file.exists();
		if (!valid) {
			return;
		}
		loadHeaders();
	}

	/**
	 * Returns the address of the first Received header whose address is not in the whitelist,
	 * taking headers in the order InternetHeaders keeps them. With no whitelist, only the first
	 * Received header is used.
	 */
	public String findRecipient(Set<String> whiteList) {
		String txt = getOriginatingIp();
		if (txt != null) {
			return txt;
		}

		if (whiteList == null || whiteList.size() == 0) {
			return getRecipient();
		}
		// With one argument, getHeader returns every value of the header, or null when there is
		// none.
		String[] arr = headers.getHeader(RECEIVED_HEADER);
		if (arr == null) {
			return null;
		}

		for (String received : arr) {
			String address = parseAddress(received);
			if (address != null && ! whiteList.contains(address)) {
				return address;
			}
		}

		return null;
	}

}
