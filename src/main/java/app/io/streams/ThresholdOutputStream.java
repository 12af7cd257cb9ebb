/*
 * Counts bytes written and calls onThresholdReached once, just before the first write that would
 * take the count past the limit. currentStream is asked for the target on every call after that
 * check. A subclass can therefore switch streams inside the hook, and the triggering write already
 * goes to the new one. resetState rearms the hook and zeroes the count.
 */
package app.io.streams;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ThresholdOutputStream extends OutputStream {
    private long bytesWritten;
    private final int limit;
    private boolean thresholdReached;

    protected abstract OutputStream currentStream() throws IOException;

    protected abstract void onThresholdReached() throws IOException;

    public ThresholdOutputStream(int limit) {
        this.limit = limit;
    }

    protected void resetState() {
        this.thresholdReached = false;
        this.bytesWritten = 0;
    }

    public void write(int b) throws IOException {
        checkThreshold(1);
        currentStream().write(b);
        // The count grows only after the underlying write returns, so a failed write is not
        // counted.
        this.bytesWritten++;
    }

    public void write(byte[] b) throws IOException {
        checkThreshold(b.length);
        currentStream().write(b);
        this.bytesWritten += (long) b.length;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checkThreshold(len);
        currentStream().write(b, off, len);
        this.bytesWritten += (long) len;
    }

    public void flush() throws IOException {
        currentStream().flush();
    }

    public void close() throws IOException {
        try {
            // A failed flush is ignored so the stream is still closed.
            flush();
        } catch (IOException ioe) {
        }
        currentStream().close();
    }

    protected void checkThreshold(int len) throws IOException {
        // The hook fires only when the total would exceed the limit, not merely reach it. Example:
        // with limit 10 and 8 written, a 3-byte write fires it but a 2-byte one does not. The long
        // arithmetic keeps the sum from overflowing.
        if (!this.thresholdReached && this.bytesWritten + ((long) len) > ((long) this.limit)) {
            this.thresholdReached = true;
            onThresholdReached();
        }
    }

    public boolean exceedsLimit() {
        // True only once more than limit bytes have been written, so exactly limit bytes gives
        // false.
        return this.bytesWritten > ((long) this.limit);
    }

    public long getBytesWritten() {
        return this.bytesWritten;
    }

    public int getLimit() {
        return this.limit;
    }
}
