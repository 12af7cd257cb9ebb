package mimeparse.core.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import app.core.state.SavedContext;

/** One body part found by {@link MimeParser}: its headers and its raw body. */
public class MimePart implements SavedContext {
	private final InternetHeaders headers;
	private byte[] body;

	MimePart(InternetHeaders headers, byte[] body) {
		this.headers = headers;
		this.body = body;
	}

	@Override
	public List<String> getHeaders(String name) {
		String[] values = headers.getHeader(name);
		// A missing header gives an empty list, never null.
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	/** The Content-Type value of the part (it carries the boundary of a nested multipart), or "". */
	public String getEncoding() {
		// Several Content-Type values are joined with a space.
		String type = headers.getHeader("Content-Type", " ");
		return type == null ? "" : type;
	}

	@Override
	public void saveTo(File file) throws IOException {
		// After close the body is gone and saving fails.
		if (body == null)
			throw new IOException("Part already closed");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// Drops the body so its bytes can be freed; the headers stay readable.
		body = null;
	}
}
