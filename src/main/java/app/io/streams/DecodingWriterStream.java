/*
 * Adapts a Writer into an OutputStream by decoding bytes into characters on the way through. Bytes
 * go into a fixed 128-byte buffer, and decodeBytes converts them into a char buffer of the
 * configured size. drainCharBuffer passes decoded characters to the writer whenever that buffer
 * overflows, on flush and close, and after each write when autoFlush is set. Bytes of an
 * incomplete character stay in the byte buffer until the rest arrive.
 */
package app.io.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class DecodingWriterStream extends OutputStream {
    private final boolean autoFlush;
    private final ByteBuffer byteBuffer;
    private final CharBuffer charBuffer;
    private final CharsetDecoder decoder;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private final Writer writer;

    public DecodingWriterStream(Writer writer) {
        this(writer, Charset.defaultCharset(), DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingWriterStream(Writer writer, Charset charset) {
        this(writer, charset, DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingWriterStream(Writer writer, String charsetName) {
        this(writer, charsetName, DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingWriterStream(Writer writer, CharsetDecoder decoder) {
        this(writer, decoder, DEFAULT_BUFFER_SIZE, false);
    }

    /**
     * Decoders built from a charset replace malformed and unmappable input with a fixed
     * replacement string instead of failing; a decoder passed in directly keeps its own error
     * actions.
     */
    public DecodingWriterStream(Writer writer, Charset charset, int bufferSize, boolean autoFlush) {
        this(writer, charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE).replaceWith(unnamed.A.F("")), bufferSize, autoFlush);
    }

    public DecodingWriterStream(Writer writer, CharsetDecoder decoder, int bufferSize, boolean autoFlush) {
        // Only the char buffer follows bufferSize; the byte buffer is always 128 bytes.
        this.byteBuffer = ByteBuffer.allocate(128);
        this.writer = writer;
        this.decoder = decoder;
        this.autoFlush = autoFlush;
        this.charBuffer = CharBuffer.allocate(bufferSize);
    }

    public DecodingWriterStream(Writer writer, String charsetName, int bufferSize, boolean autoFlush) {
        this(writer, Charset.forName(charsetName), bufferSize, autoFlush);
    }

    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        int bytesToWrite;
        while (len > 0) {
            // Input larger than the free byte space is fed in pieces, and each piece is decoded so
            // the buffer frees up again.
            bytesToWrite = Math.min(len, this.byteBuffer.remaining());
            this.byteBuffer.put(b, off, bytesToWrite);
            decodeBytes(false);
            len -= bytesToWrite;
            off += bytesToWrite;
        }
        if (this.autoFlush) {
            drainCharBuffer();
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void close() throws IOException {
        // Decoding with end of input lets the decoder deal with a trailing incomplete sequence
        // before the writer is closed.
        decodeBytes(true);
        drainCharBuffer();
        this.writer.close();
    }

    /**
     * Bytes of a partial character still held in the byte buffer are not passed on by flush.
     */
    public void flush() throws IOException {
        drainCharBuffer();
        this.writer.flush();
    }

    // decodes the buffered bytes, draining the char buffer whenever it fills up
    private void decodeBytes(boolean eof) throws IOException {
        // flip switches the byte buffer to reading; compact afterwards keeps any undecoded tail at
        // the front and switches back to writing.
        this.byteBuffer.flip();
        while (true) {
            CoderResult result = this.decoder.decode(this.byteBuffer, this.charBuffer, eof);
            if (result.isOverflow()) {
                drainCharBuffer();
            } else if (result.isUnderflow()) {
                break;
            } else {
                // Reached for malformed or unmappable input only when the decoder is set to report
                // it rather than replace it.
                throw new IOException(unnamed.A.F(""));
            }
        }
        this.byteBuffer.compact();
    }

    private void drainCharBuffer() throws IOException {
        if (this.charBuffer.position() > 0) {
            // The char buffer is never flipped, so its limit stays at capacity and rewind empties
            // it by moving the position back to zero.
            this.writer.write(this.charBuffer.array(), 0, this.charBuffer.position());
            this.charBuffer.rewind();
        }
    }
}
