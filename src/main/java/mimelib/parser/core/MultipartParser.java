package mimelib.parser.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Splits a multipart message (headers and body, as read from the stream) into its top-level parts.
 */
public class MultipartParser
{
	private final InputStream in;
	private final String boundary;
	private final MimeOptions options;

	public MultipartParser(InputStream in, String boundary, MimeOptions options)
	{
		this.in = in;
		this.boundary = boundary;
		this.options = options;
	}

	/** The parts, in message order; empty when the body has none. */
	public List<MimePart> parse() throws IOException
	{
		List<MimePart> parts = new ArrayList<MimePart>();
		try
		{
			// An empty session is enough for parsing; the stream must start with the message
			// headers.
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
			Object content = message.getContent();
			// A body that is not multipart gives an empty list, not an error.
			if (!(content instanceof MimeMultipart))
				return parts;
			MimeMultipart multipart = (MimeMultipart) content;
			for (int i = 0; i < multipart.getCount(); i++)
			{
				// Only the top level: a nested multipart stays one part.
				parts.add(new MimePart((MimeBodyPart) multipart.getBodyPart(i), options));
			}
		}
		catch (MessagingException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		return parts;
	}
}
