package com.velronia.core.net.delivery.stream;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes SMTP message data: doubles a dot at the start of a line and, on close, ends the data
 * with CRLF "." CRLF. The underlying writer stays open.
 */
public class SmtpOutputWriter extends Writer {
	private final Writer out;
	private boolean lineStart = true;
	private char last;

	public SmtpOutputWriter(Writer out) {
		super(out);
		this.out = out;
	}

	@Override
	public void write(char[] buf, int off, int len) throws IOException {
		synchronized (lock) {
			for (int i = off; i < off + len; i++) {
				char c = buf[i];
				// A line that starts with '.' gets a second one, so the receiver cannot take it
				// for the end of the data.
				if (lineStart && c == '.')
					out.write('.');
				out.write(c);
				// Only '\n' starts a new line, and the first char of the data also counts as a
				// line start.
				lineStart = c == '\n';
				last = c;
			}
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			// A line break is added unless the data already ends with one. Even with no data
			// written, the ending '.' stands on its own line.
			if (last != '\n')
				out.write("\r\n");
			out.write(".\r\n");
			out.flush();
		}
	}
}
