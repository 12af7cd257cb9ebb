/*
 * Parses a raw header block into javax.mail InternetHeaders once, at construction, and serves
 * every accessor through getHeader. A null chunk or any parse failure raises ServiceException, so
 * an instance that was built always holds parsed headers.
 */
package com.velronia.mail.attach;

import com.velronia.errors.ServiceException;
import com.velronia.auth.SmtpClient;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Represents all the headers of a given message sample.
 */
public class HeaderSet {
	
	private InternetHeaders headers = null;
	/**
	 * Internet headers
	 * @param headerChunk
	 * @throws ServiceException
	 */
	public HeaderSet(byte[] headerChunk) throws ServiceException {
		if (headerChunk == null) {
			throw new ServiceException(StringDecoder.decode(""));
		}
		try {
			headers = new InternetHeaders(new ByteArrayInputStream(headerChunk));
		} catch (Throwable e) {
			// Catching Throwable means that runtime errors from parsing also reach callers as
			// ServiceException, with the cause kept.
			throw new ServiceException(StringDecoder.decode(""), e);
		}
	}

	public String getHeaderBlock() {
		return getHeader(StringDecoder.decode(""));
	}
	
	/**
	 * Returns the decoded Subject header.
	 */
	public String getSubject() {
		return SmtpClient.decodeHeader(getHeader("Subject"));		
	}
	
	public String getHeader(String type) {
		if (headers == null) {
			return null;
		}
		// InternetHeaders.getHeader with a delimiter joins repeated headers of this name into one
		// string, or returns null when none is present.
		return headers.getHeader(type, StringDecoder.decode(""));
	}

	public String getRawHeaders() {
		return getHeader("");
	}
	public String getHeaderText() {
		return getHeader("");
	}
	public String getEnvelopeFrom() {
		return getHeader("X-SM_EnvelopeFrom");
	}
	public String getRecipient() {
		return getHeader("X-SMRecipient");
	}
	public String getFrom() {
		return getHeader("From");
	}
}
