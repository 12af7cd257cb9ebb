package mimelib.parser.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;

/**
 * Reads the headers of a message file and tells the boundary of its multipart body.
 */
public class ContentTypeDetector
{
	/** The boundary of the message's multipart body, or null when the message is not multipart. */
	public String detect(File message) throws IOException
	{
		try (InputStream in = new FileInputStream(message))
		{
			// Only the header block is read; of several Content-Type headers, the first counts.
			String type = new InternetHeaders(in).getHeader("Content-Type", null);
			if (type == null)
				return null;
			ContentType ct = new ContentType(type);
			// The primary type is compared without case; a multipart without a boundary parameter
			// also gives null.
			return ct.getPrimaryType().equalsIgnoreCase("multipart") ? ct.getParameter("boundary") : null;
		}
		catch (MessagingException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
