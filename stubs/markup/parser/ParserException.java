/*
 * Stand-in for the HTML parser library k.web.WebLookup was written against, which is not part of
 * this source and not served by a registry. Thrown when a looked-up element is not there.
 */
package markup.parser;

@SuppressWarnings("serial")
public class ParserException extends Exception {

	public ParserException(String message) {
		super(message);
	}
}
