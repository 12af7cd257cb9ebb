/*
 * Adapts a message's header lines to jDKIM's Headers interface. Both constructors walk every
 * header line: each name is kept in original order and case for getFields(), and each full line is
 * grouped under its lower-cased name so getFields(name) can match without regard to case. The
 * byte-array constructor extracts the header text through EmailMessage and skips lines without a
 * colon. The MimeMessage constructor throws on such lines.
 */
package com.velronia.dkim;

import com.velronia.mail.attach.EmailMessage;
import com.velronia.util.FileUtils2;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;
import unnamed.StringDecoder;

final class MessageHeaders implements Headers {
	private List<String> headerNames;
	private Map<String, List<String>> headersByName = new HashMap<String, List<String>>();
	
	@Override
	public List<String> getFields(String name) {

		// Returns null, not an empty list, when no header has that name.
		return headersByName.get(name.toLowerCase());
	}
	
	public MessageHeaders(byte[] contents) throws MessagingException {
		
		headerNames = new LinkedList<String>();
		
		final String h = new EmailMessage(contents).getHeaderText();
		InternetHeaders headers = new InternetHeaders(FileUtils2.toInputStream(h));

		for (final Enumeration<?> eHeaderLines = headers.getAllHeaderLines(); eHeaderLines.hasMoreElements();) {
			final String line = (String) eHeaderLines.nextElement();
			final int pos = line.indexOf(':');
			if (pos == -1) {
				continue;
			}
			final String s = line.substring(0, pos).trim();
			final String lowerCased = s.toLowerCase();
			// A name is added once per occurrence, so two "Received" lines add it twice, while
			// both full lines are stored under "received".
			headerNames.add(s);
			List<String> listHeaders = headersByName.get(lowerCased);
			if (listHeaders == null) {
				listHeaders = new LinkedList<String>();
				headersByName.put(lowerCased, listHeaders);
			}
			listHeaders.add(line);
		}
	}

	@Override
	public List<String> getFields() {
		return headerNames;
	}
	
	public MessageHeaders(MimeMessage message) throws MessagingException {
		headerNames = new LinkedList<String>();
		for (Enumeration<?> eHeader = message.getAllHeaderLines(); eHeader.hasMoreElements();) {
			String line = (String) eHeader.nextElement();
			int pos = line.indexOf(':');
			// A colon at position 0 is rejected too, since the header name would be empty.
			if (pos <= 0) {
				throw new MessagingException(StringDecoder.decode("") + line);
			}
			String s = line.substring(0, pos).trim();
			String lowerCased = s.toLowerCase();
			headerNames.add(s);
			List<String> listHeaders = headersByName.get(lowerCased);
			if (listHeaders == null) {
				listHeaders = new LinkedList<String>();
				headersByName.put(lowerCased, listHeaders);
			}
			listHeaders.add(line);
		}
	}

	public String getSignatureHeader() {
		List<String> list = headersByName.get(StringDecoder.decode(""));
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
}
