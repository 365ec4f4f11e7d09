import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads for the chunk size tables of ChunkedResourceReader and the code arrays of the
 * font and string data, and the skips to their entries.
 */
final class PackedIntReader {

    /**
     * Reads four bytes as one int, high byte first.
     */
    static int readInt(InputStream stream) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = stream.read();
            if (b < 0) {
                throw new EOFException();
            }
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Skips count bytes; skip may pass over fewer, and at the end of the stream a read fails.
     */
    static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Reads the two bytes at pos as an unsigned value, high byte first.
     */
    static int readShortAt(byte[] data, int pos) {
        return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }
}
