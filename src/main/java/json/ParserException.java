package json;

import java.io.IOException;

/**
 * A JSON text that cannot be read, or a value that cannot be written as JSON.
 */
public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Unchecked, so callers need no throws clause; the I/O error becomes both the message and the
     * cause.
     */
    public ParserException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
