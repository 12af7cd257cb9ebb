/*
 * Collects written bytes in a list of chunks that grow instead of being copied. It hands them back
 * as one array, as a string, as a sequential stream or by writing them to another stream. count is
 * the total written and currentBufferStart is the offset of the current chunk within that total,
 * so count minus currentBufferStart is the write position inside it. reset rewinds to the first
 * chunk and keeps every chunk, so addBuffer steps through them again before allocating new ones.
 * The public methods that touch this state synchronize on the instance.
 */
package app.io.streams;

import org.apache.commons.io.input.ClosedInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChunkedByteBuffer extends OutputStream {
    private final List<byte[]> buffers = new ArrayList();
    private int bufferIndex;
    private byte[] currentBuffer;
    private int currentBufferStart;
    private int count;
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Drains the whole stream into a fresh buffer and returns a stream over its chunks; the source
     * stream is not closed.
     */
    public static InputStream fromStream(InputStream stream) throws IOException {
        ChunkedByteBuffer buffer = new ChunkedByteBuffer();
        buffer.readFrom(stream);
        return buffer.toInputStream();
    }

    public ChunkedByteBuffer() {
        this(1024);
    }

    public ChunkedByteBuffer(int initialSize) {
        // A zero size is accepted; the first write then allocates a one-byte chunk through
        // addBuffer.
        if (initialSize < 0) {
            throw new IllegalArgumentException(unnamed.A.F("") + initialSize);
        }
        synchronized (this) {
            // The lock matches the other addBuffer callers, which all hold it.
            addBuffer(initialSize);
        }
    }

    /**
     * Closing does nothing, so the buffer can still be written and read afterwards.
     */
    public void close() throws IOException {
    }

    public synchronized void write(int b) {
        int inBufferPos = this.count - this.currentBufferStart;
        // When the current chunk is full, a new one is added. Example: with the default 1024-byte
        // chunk full, addBuffer(1025) allocates max(2048, 1025 - 0) = 2048 bytes starting at
        // offset 1024.
        if (inBufferPos == this.currentBuffer.length) {
            addBuffer(this.count + 1);
            inBufferPos = 0;
        }
        this.currentBuffer[inBufferPos] = (byte) b;
        this.count++;
    }

    /**
     * Reads straight into the free space of the current chunk until the stream returns -1, and
     * returns the number of bytes read.
     */
    public synchronized int readFrom(InputStream in) throws IOException {
        int result = 0;
        int inBufferPos = this.count - this.currentBufferStart;
        int inBytes = in.read(this.currentBuffer, inBufferPos, this.currentBuffer.length - inBufferPos);
        while (true) {
            int n = inBytes;
            if (n == -1) {
                return result;
            }
            result += n;
            inBufferPos += n;
            this.count += n;
            // A filled chunk is followed by one at least twice its length, since addBuffer takes
            // the larger of double the length and the size passed minus the chunk start.
            if (inBufferPos == this.currentBuffer.length) {
                addBuffer(this.currentBuffer.length);
                inBufferPos = 0;
            }
            inBytes = in.read(this.currentBuffer, inBufferPos, this.currentBuffer.length - inBufferPos);
        }
    }

    /**
     * Only the counters are rewound; the chunks and their old contents stay allocated and are
     * overwritten by later writes.
     */
    public synchronized void reset() {
        this.count = 0;
        this.currentBufferStart = 0;
        this.bufferIndex = 0;
        this.currentBuffer = this.buffers.get(this.bufferIndex);
    }

    public synchronized int size() {
        return this.count;
    }

    public void write(byte[] b, int off, int len) {
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len != 0) {
            synchronized (this) {
                int newcount = this.count + len;
                int remaining = len;
                int inBufferPos = this.count - this.currentBufferStart;
                while (remaining > 0) {
                    // Each pass fills what fits in the current chunk, and any remainder moves on
                    // to the next chunk. Example: with 1000 of 1024 bytes used, writing 100 copies
                    // 24, then adds a 2048-byte chunk for the other 76.
                    int part = Math.min(remaining, this.currentBuffer.length - inBufferPos);
                    System.arraycopy(b, off + len - remaining, this.currentBuffer, inBufferPos, part);
                    remaining -= part;
                    if (remaining > 0) {
                        addBuffer(newcount);
                        inBufferPos = 0;
                    }
                }
                this.count = newcount;
            }
        }
    }

    private InputStream toInputStream() {
        // An empty buffer yields a stream that is already at end of input.
        if (this.count == 0) {
            return new ClosedInputStream();
        }
        List<InputStream> inputStreams = new ArrayList(this.buffers.size());
        int remaining = this.count;
        // Each chunk contributes only its used prefix, and the loop stops once count bytes are
        // covered, so chunks kept past a reset are left out. The streams read the chunk arrays
        // directly rather than copies.
        for (byte[] buf : this.buffers) {
            int c = Math.min(buf.length, remaining);
            inputStreams.add(new ByteArrayInputStream(buf, 0, c));
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return new SequenceInputStream(Collections.enumeration(inputStreams));
    }

    public synchronized byte[] toByteArray() {
        if (this.count == 0) {
            // The shared empty array is returned for zero bytes; otherwise the result is a newly
            // allocated array.
            return EMPTY_BYTES;
        }
        byte[] newbuf = new byte[this.count];
        int remaining = this.count;
        int pos = 0;
        for (byte[] buf : this.buffers) {
            int c = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, newbuf, pos, c);
            pos += c;
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return newbuf;
    }

    public String toString() {
        // Decodes with the platform default charset; toStringCharset takes an explicit one.
        return new String(toByteArray());
    }

    private void addBuffer(int minimumSize) {
        // reuse a buffer that is still allocated from before a reset()
        if (this.bufferIndex < this.buffers.size() - 1) {
            this.currentBufferStart += this.currentBuffer.length;
            this.bufferIndex++;
            this.currentBuffer = this.buffers.get(this.bufferIndex);
            return;
        }
        int newBufferSize;
        // The first chunk, requested by the constructor, gets exactly the requested size.
        if (this.currentBuffer == null) {
            newBufferSize = minimumSize;
            this.currentBufferStart = 0;
        } else {
            // Later chunks take the larger of double the current length and minimumSize minus the
            // current start, and the start then moves past the current chunk.
            newBufferSize = Math.max(this.currentBuffer.length << 1, minimumSize - this.currentBufferStart);
            this.currentBufferStart += this.currentBuffer.length;
        }
        this.bufferIndex++;
        this.currentBuffer = new byte[newBufferSize];
        this.buffers.add(this.currentBuffer);
    }

    /**
     * Writes each chunk's used prefix in order; with nothing written it makes one zero-length
     * write and returns.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        int remaining = this.count;
        for (byte[] buf : this.buffers) {
            int c = Math.min(buf.length, remaining);
            out.write(buf, 0, c);
            remaining -= c;
            if (remaining == 0) {
                return;
            }
        }
    }

    public String toStringCharset(String charset) throws UnsupportedEncodingException {
        return new String(toByteArray(), charset);
    }
}
