package mimelib.parser.core;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * One part of a multipart message, as the {@link MultipartParser} found it.
 */
public class MimePart
{
	private final MimeBodyPart part;
	private final MimeOptions options;
	private File file;

	MimePart(MimeBodyPart part, MimeOptions options)
	{
		this.part = part;
		this.options = options;
	}

	/** The values of the header, or null when the part has none. */
	public List<String> getHeaders(String name)
	{
		try
		{
			String[] values = part.getHeader(name);
			if (values == null)
				return null;
			List<String> list = new ArrayList<String>();
			for (String v : values)
			{
				// Unfolded before decoding, so a value split over several lines decodes as one.
				v = MimeUtility.unfold(v);
				list.add(options != null && options.isDecodeWords() ? MimeUtility.decodeText(v) : v);
			}
			return list;
		}
		catch (MessagingException | UnsupportedEncodingException e)
		{
			// A header that cannot be read or decoded gives null, as a missing one does.
			return null;
		}
	}

	/** The file {@link #saveContent()} writes the decoded content to. */
	public void setFile(File file) { this.file = file; }
	public File getFile() { return file; }

	/** Writes the decoded content to the file, if one is set. */
	public void saveContent() throws IOException
	{
		// Without a file nothing is written, and there is no error.
		if (file == null)
			return;
		try
		{
			part.saveFile(file);
		}
		catch (MessagingException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
