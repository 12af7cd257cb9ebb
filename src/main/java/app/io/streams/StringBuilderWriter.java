/*
 * A Writer that appends everything to a StringBuilder, which can be supplied or created and is
 * exposed live by getBuilder. Writing a null string or array is ignored, and close and flush do
 * nothing, so writing can continue after close.
 */
package app.io.streams;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
    private final StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    public StringBuilderWriter(StringBuilder builder) {
        // A null builder is replaced by a new one, so the field is never null.
        this.builder = builder != null ? builder : new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    public void write(String str) {
        if (str != null) {
            this.builder.append(str);
        }
    }

    public void write(char[] cbuf, int off, int len) {
        if (cbuf != null) {
            this.builder.append(cbuf, off, len);
        }
    }

    public Writer append(CharSequence csq) {
        // Unlike write, a null sequence is not skipped: StringBuilder appends it as the text null.
        this.builder.append(csq);
        return this;
    }

    public Writer append(CharSequence csq, int start, int end) {
        this.builder.append(csq, start, end);
        return this;
    }

    public Writer append(char c) {
        this.builder.append(c);
        return this;
    }

    public void close() {
    }

    public void flush() {
    }

    public String toString() {
        return this.builder.toString();
    }

    public StringBuilder getBuilder() {
        return this.builder;
    }
}
