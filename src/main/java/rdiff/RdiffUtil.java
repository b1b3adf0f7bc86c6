package rdiff;

import com.google.common.primitives.UnsignedBytes;

import java.io.IOException;
import java.io.InputStream;

final class RdiffUtil {
    /**
     * Computes the checksum string representation for the given byte[] area
     * @param buf the byte[]
     * @param off the offset
     * @param len the number of elements
     * @return the checksum string
     */
    static String strongSumString(byte[] buf, int off, int len) {
        String s = "";
        for (int i = off; i < off + len; i++) {
            // Each byte becomes two lowercase hex digits read as unsigned, so 0xAB gives "ab"
            // rather than a negative value.
            s = s + String.format("%02x", UnsignedBytes.toInt(buf[i]));
        }
        return s;
    }

    /**
     * Computes the minimum number of bytes that are needed to hold the value.
     * @param val the value, expected to be non-negative
     * @return the minimum number of bytes to hold it
     */
    static int minimumBytesForLong(long val) {
        assert val >= 0 : "val is " + val;
        // Masks test that every bit above the width is clear: 300 has bits above 0xFF but none
        // above 0xFFFF, giving 2.
        if ((val & ~(0xFF)) == 0) {
            return 1;
        } else if ((val & ~(0xFFFF)) == 0) {
            return 2;
        } else if ((val & ~(0xFFFFFFFFL)) == 0) {
            return 4;
        } else {
            return 8;
        }
    }

    /**
     * Tries to fill the passed-in byte array up to the len number of bytes
     * starting with off
     *
     * If returning a positive number, it indicates the number of bytes read.
     * If this number is less than len, then no more bytes were obtained.
     *
     * @param stream the stream to read from
     * @param buf the buffer
     * @param off position in the buffer to start reading
     * @param len how many bytes to attempt to read
     * @return the number of bytes actually read. returns -1 if nothing was read.
     * @throws IOException on error
     */
    static int tryReadFully(InputStream stream, byte[] buf, int off, int len)
            throws IOException {
        int totalRead = 0;
        while (totalRead < len) {
            // A single read may return fewer bytes than asked, so the loop keeps asking for the
            // remainder at the advanced offset.
            int read = stream.read(buf, off + totalRead, len - totalRead);
            if (read < 0) {
                // don't try again
                break;
            }
            totalRead += read;
        }
        // Reached when len is 0 or the stream hits end-of-file before any byte arrives, so callers
        // cannot tell an empty request from end-of-file.
        if (totalRead == 0) {
            // EOF
            return -1;
        }
        return totalRead;
    }

    /**
     * Tries to read into the passed-in byte array
     * @param stream the stream to read from
     * @param buf the buffer
     * @return the number of bytes actually read, -1 on EOF
     * @throws IOException on error
     */
    static int tryReadFully(InputStream stream, byte[] buf) throws IOException {
        return tryReadFully(stream, buf, 0, buf.length);
    }
}
