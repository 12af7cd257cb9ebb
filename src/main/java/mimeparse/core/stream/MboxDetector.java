package mimeparse.core.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Reads the top-level headers of a message file: tells whether it is an mbox file (first line
 * "From ") and returns the multipart boundary of its Content-Type.
 */
public class MboxDetector {
	private boolean mbox;

	/** @return the boundary of the top-level multipart, or null if the message is not multipart. */
	public String detect(File file) throws IOException {
		// Reset so that isMbox tells about the last file read only.
		mbox = false;
		StringBuilder contentType = null;
		// ISO-8859-1 maps each byte to one char, so no input fails to decode.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			String line = reader.readLine();
			if (line != null && line.startsWith("From ")) {
				mbox = true;
				// The "From " line is not a header; the headers start on the next line.
				line = reader.readLine();
			}
			boolean inType = false;
			// The header block ends at the first empty line or at the end of the file.
			for (; line != null && line.length() > 0; line = reader.readLine()) {
				// A line starting with a space or a tab continues the header before it.
				if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
					if (inType)
						contentType.append(' ').append(line.trim());
					continue;
				}
				// Only the first Content-Type header counts; 13 is the length of "Content-Type:".
				inType = contentType == null && line.regionMatches(true, 0, "Content-Type:", 0, 13);
				if (inType)
					contentType = new StringBuilder(line.substring(13).trim());
			}
		}
		if (contentType == null)
			return null;
		try {
			ContentType type = new ContentType(contentType.toString());
			return type.getBaseType().toLowerCase().startsWith("multipart/") ? type.getParameter("boundary") : null;
		} catch (ParseException e) {
			// A Content-Type that cannot be parsed counts as not multipart.
			return null;
		}
	}

	public boolean isMbox() {
		return mbox;
	}
}
