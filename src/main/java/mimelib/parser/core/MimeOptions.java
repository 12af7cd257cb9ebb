package mimelib.parser.core;

/**
 * Options of the {@link MultipartParser}.
 */
public class MimeOptions
{
	/**
	 * False by default, so header values come back still encoded.
	 */
	private boolean decodeWords;

	/** With true, encoded words in header values (RFC 2047) are decoded. */
	public void setDecodeWords(boolean decodeWords) { this.decodeWords = decodeWords; }
	public boolean isDecodeWords() { return decodeWords; }
}
