package mimeparse.core.stream;

/** Options of a {@link MimeParser}; the defaults are the only ones the callers use. */
public class ParserOptions {
}
