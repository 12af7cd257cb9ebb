package json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * This class provides the functions that read JSON characters from the input stream.
 */
public class JsonReader {

    private final Reader reader;

    private char lastChar;

    private boolean atEnd, pushedBack;

    private long position, column, previousColumn, line;

    /**
     * Construct a reader from a Reader.
     *
     * @param re The reader.
     */
    public JsonReader(Reader re) {
        this.reader = (re.markSupported()) ? re : new BufferedReader(re);
        this.atEnd = false;
        this.pushedBack = false;
        this.lastChar = 0;
        this.position = 0;
        this.column = 1;
        this.previousColumn = 0;
        this.line = 1;
    }

    /**
     * Construct a reader from an InputStream.
     *
     * @param ins The input stream.
     */
    public JsonReader(InputStream ins) {
        this(new InputStreamReader(ins));
    }

    /**
     * Construct a reader from a string.
     *
     * @param buf A string to be parsed.
     */
    public JsonReader(String buf) {
        this(new StringReader(buf));
    }

    /**
     * Construct ParserException with the specified detail message and cause.
     *
     * @param message Detail message.
     * @param cause   Cause object.
     */
    public ParserException syntaxError(String message, Throwable cause) {
        return new ParserException(message + toString(), cause);
    }

    /**
     * Construct ParserException with the specified detail message.
     *
     * @param message Detail message.
     */
    public ParserException syntaxError(String message) {
        return new ParserException(message + toString());
    }

    /**
     * Backup a single character.
     *
     * @throws ParserException
     */
    public void pushBack() throws ParserException {
        if (!(position > 0) || pushedBack) {
            throw new ParserException(unnamed.A.F(""));
        }
        stepBack();
        atEnd = false;
        pushedBack = true;
    }

    public boolean hasMoreChars() throws ParserException {
        if (pushedBack) {
            return true;
        }
        try {
            reader.mark(1);
        } catch (IOException e) {
            throw new ParserException(unnamed.A.F(""), e);
        }
        try {
            if (reader.read() <= 0) {
                return (atEnd = true) && false;
            } else {
                reader.reset();
                return true;
            }
        } catch (IOException e) {
            throw new ParserException(unnamed.A.F(""), e);
        }
    }

    /**
     * Step back the current position
     */
    private void stepBack() {
        --position;
        if (lastChar == '\r' || lastChar == '\n') {
            --line;
            column = previousColumn;
        } else if (column > 0) {
            --column;
        }
    }

    /**
     * Get the next character.
     *
     * @return The next character, or 0 at the end of the input.
     * @throws ParserException
     */
    public char nextChar() throws ParserException {
        final int next;
        if (pushedBack) {
            next = lastChar;
            pushedBack = false;
        } else {
            try {
                next = reader.read();
            } catch (IOException e) {
                throw new ParserException(e);
            }
        }
        if (next <= 0) { // End of stream
            atEnd = true;
            return (char) 0;
        }
        updatePosition(next);
        return (lastChar = (char) next);
    }

    public char expect(char expected) throws ParserException {
        final char next = nextChar();
        if (next != expected) {
            if (next > 0) {
                throw syntaxError(unnamed.A.F("") + expected + unnamed.A.F("") + next);
            } else {
                throw syntaxError(unnamed.A.F("") + expected + unnamed.A.F(""));
            }
        }
        return next;
    }

    /**
     * Get the next n characters.
     *
     * @param n The number of characters to take.
     * @return A string of n characters.
     * @throws ParserException
     */
    public String readChars(int n) throws ParserException {
        if (n == 0) {
            return "";
        }
        final char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = nextChar();
            if (isAtEnd()) {
                throw syntaxError(unnamed.A.F(""));
            }
        }
        return new String(chars);
    }

    /**
     * Get the next char in the string, skipping whitespace.
     *
     * @return The next nonwhite character.
     * @throws ParserException
     */
    public char nextNonWhitespace() throws ParserException {
        char c;
        do {
            c = nextChar();
        } while (!(!(c != 0 && c <= ' ')));
        return c;
    }

    /**
     * Return the characters up to the next close quote character. Backslash processing is done. The formal JSON format does not allow strings in single quotes, but an implementation
     * allows this.
     *
     * @param delimiter Double quote or single quote.
     * @return String containing the unquoted text.
     * @throws ParserException
     */
    public String readQuotedString(char delimiter) throws ParserException {
        StringBuilder sb = new StringBuilder();
        for (; ; ) {
            char c = nextChar();
            switch (c) {
                case '\0':
                case '\n':
                case '\r':
                    throw syntaxError(unnamed.A.F(""));
                case '\\':
                    switch (c = nextChar()) {
                        case 'b':
                            sb.append('\b');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'u':
                            try {
                                // four hex digits give the character code
                                int i = Integer.parseInt(readChars(4), 16);
                                sb.append((char) i);
                            } catch (NumberFormatException ex) {
                                throw syntaxError(unnamed.A.F(""), ex);
                            }
                            break;
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            sb.append(c);
                            break;
                        default:
                            throw syntaxError(unnamed.A.F(""));
                    }
                    break;
                default:
                    if (c == delimiter) {
                        return sb.toString();
                    }
                    sb.append(c);
                    break;
            }
        }
    }

    /**
     * Get the hex value of a character (base16).
     *
     * @param c A character between '0' and '9' or between 'A' and 'F' or between 'a' and 'f'.
     * @return An int between 0 and 15, or -1 if c was not a hex digit.
     */
    public static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            return -1;
        }
    }

    /**
     * Read some text up to first control character or to the specified delimiter.
     *
     * @param delimiter Delimiter character to stop reading.
     * @return A string up to the first delimiter.
     */
    public String readTo(char delimiter) throws ParserException {
        final StringBuilder builder = new StringBuilder();
        char c;
        while ((c = nextChar()) != delimiter && !(c == 0 || c == '\n' || c == '\r')) {
            builder.append(c);
        }
        if (c != 0) {
            pushBack();
        }
        return builder.toString().trim();
    }

    /**
     * Read some text up to first control character or any one of the specified delimiters.
     *
     * @param delimiters The string of characters to stop reading for.
     * @return A string up to the first delimiter.
     */
    public String readUntilAny(String delimiters) throws ParserException {
        StringBuilder builder = new StringBuilder();
        char c;
        while (!(delimiters.indexOf(c = nextChar()) >= 0 || c == 0 || c == '\n' || c == '\r')) {
            builder.append(c);
        }
        if (c != 0) {
            pushBack();
        }
        return builder.toString().trim();
    }

    /**
     * Skip text until the delimiter is found or the end of the input is reached.
     *
     * @param delimiter A delimiter character.
     * @return The delimiter, or 0 if it was not found; the position is then restored.
     * @throws ParserException
     */
    public char skipTo(char delimiter) throws ParserException {
        char c;
        try {
            final long startIndex = position;
            final long startCharacter = column;
            final long startLine = line;
            reader.mark(1000000);
            do {
                c = nextChar();
                if (c == 0) {
                    reader.reset();
                    position = startIndex;
                    column = startCharacter;
                    line = startLine;
                    return 0;
                }
            } while (c != delimiter);
            reader.mark(1);
        } catch (IOException exception) {
            throw new ParserException(exception);
        }
        pushBack();
        return c;
    }

    /**
     * Read the next JSON value: an object, an array, a quoted string or a literal.
     *
     * @return Json value.
     * @throws ParserException
     */
    public Object readValue() throws ParserException {
        final char c = nextNonWhitespace();
        switch (c) {
            case '{':
                pushBack();
                return new DocumentParser(this);
            case '[':
                pushBack();
                return new JsonArray(this);
        }

        // Strings can be quoted with ' or "
        if (c == '\'' || c == '"') {
            return readQuotedString(c);
        }

        // Read an unquoted literal up to a control character or a terminator.
        final StringBuilder sb = new StringBuilder();
        char b = c;
        while (b >= ' ' && unnamed.A.F("").indexOf(b) < 0) {
            sb.append(b);
            b = nextChar();
        }
        pushBack();

        final String string = sb.toString().trim();
        if ("".equals(string)) {
            throw syntaxError(unnamed.A.F(""));
        }
        return DocumentParser.parseLiteral(string);
    }

    /**
     * Tells whether the reader is at the end of the input.
     *
     * @return <code>true</code> if character reader is at the end.
     */
    public boolean isAtEnd() {
        return atEnd && !pushedBack;
    }

    /**
     * Update the line and character number.
     *
     * @param c A character from the source string.
     */
    private void updatePosition(int c) {
        if (c > 0) {
            ++position;
            if (c == '\r') {
                ++line;
                previousColumn = column;
                column = 0;
            } else if (c == '\n') {
                if (lastChar != '\r') {
                    ++line;
                    previousColumn = column;
                }
                column = 0;
            } else {
                ++column;
            }
        }
    }

    /**
     * Return the current JSON position.
     *
     * @return The current JSON position.
     */
    @Override
    public String toString() {
        return unnamed.A.F("") + position + unnamed.A.F("") + column + unnamed.A.F("") + line + unnamed.A.F("");
    }
}
