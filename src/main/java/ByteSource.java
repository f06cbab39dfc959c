/*
 * Wraps another input stream and serves reads from a 512-byte buffer that is refilled from the
 * source only once pos has reached count. Both read methods call fill at that point, and a fill
 * that gets zero or fewer bytes ends the stream. A bulk read returns at most what is left in the
 * buffer, so callers may get fewer bytes than they asked for.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Pass-through stream over the page body with a small read-ahead buffer.
 */
final class ByteSource extends InputStream {
    private InputStream src;
    private byte[] buffer = new byte[512];
    private int pos;
    private int count;

    ByteSource(InputStream src) {
        this.src = src;
    }

    /**
     * Resets pos and count on every call; a read of 0 is treated like -1, so a source returning 0
     * ends this stream too.
     */
    private boolean fill() throws IOException {
        this.pos = 0;
        this.count = this.src.read(this.buffer, 0, this.buffer.length);
        if (this.count <= 0) {
            this.count = 0;
            return false;
        }
        return true;
    }

    public int read() throws IOException {
        if (this.pos >= this.count && !fill()) {
            return -1;
        }
        return this.buffer[this.pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (this.pos >= this.count && !fill()) {
            return -1;
        }
        // Copies only what remains buffered, capped at len: with 100 bytes buffered and len 512,
        // 100 are returned without reading the source again.
        int n = this.count - this.pos;
        if (n > len) {
            n = len;
        }
        System.arraycopy(this.buffer, this.pos, b, off, n);
        this.pos += n;
        return n;
    }
}
