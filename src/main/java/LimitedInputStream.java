/*
 * Wraps a stream so that reads return -1 once limit bytes have been consumed, counting them in the
 * public position field.
 */
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
    private InputStream source;
    private long limit;
    public long position;

    public LimitedInputStream(InputStream source, long limit) {
        this.source = source;
        this.limit = limit;
        this.position = 0;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.limit <= this.position) {
            return -1;
        }
        // Caps the request at the bytes left: with limit 100, position 90 and length 32, at most
        // 10 bytes are read.
        if (this.limit <= this.position + length) {
            length = (int) (this.limit - this.position);
        }
        int n = this.source.read(buffer, offset, length);
        // Only a positive count advances position, so a -1 from the source leaves it unchanged.
        if (n > 0) {
            this.position += (long) n;
        }
        return n;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read() throws IOException {
        if (this.limit <= this.position) {
            return -1;
        }
        int b = this.source.read();
        if (b != -1) {
            this.position++;
        }
        return b;
    }

    /**
     * Adds the byte count the source reports as skipped to position.
     */
    public final long skip(long amount) throws IOException {
        long n = this.source.skip(amount);
        if (n > 0) {
            this.position += (long) ((int) n);
        }
        return n;
    }
}
