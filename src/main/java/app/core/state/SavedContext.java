package app.core.state;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** A parsed message part kept until it is saved: its headers and its (still encoded) body. */
public interface SavedContext {

	/** Values of the named header, in order; empty when the part has none. */
	List<String> getHeaders(String name);

	/** Writes the body as it stands in the message (transfer encoding not undone). */
	void saveTo(File file) throws IOException;

	/** Releases the body; the headers stay readable. */
	void close();
}
