package rdiff;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

/**
 * Rdiff "PATCH" implementation. It supports both memory mapped file mode and non memory mapped file mode.
 */
@ThreadSafe
public final class RdiffPatch {

  /**
   * The minimum basis file size we should use memory map to access it.
   */
  private static final long BASIS_FILE_MAP_MIN_LENGTH = 100 * 1024 * 1024;

  /**
   * The maximum basis file size we should use memory map to access it.
   */
  private static final long BASIS_FILE_MAP_MAX_LENGTH = 1024 * 1024 * 1024;

  /**
   * Whether memory map will be used for accessing basis file.
   * 
   * @see #apply(File, File, File)
   */
  private final boolean _useMmap;

  public RdiffPatch(boolean useMmap) {
    _useMmap = useMmap;
  }

  /**
   * Handle "copy" command when basis file is accessed via RandomAccessFile.
   */
  private void applyCopyCommand(RandomAccessFile is, OutputStream os, byte[] tmpBuf, long offset, long length) throws IOException {
    // Seek to the right position
    is.seek(offset);
    long count = 0;
    while (count < length) {
      // A read of zero or less means the basis file ended before the copy range did.
      int n = is.read(tmpBuf, 0, (int) Math.min(length - count, tmpBuf.length));
      if (n <= 0) {
        throw new EOFException("There are " + (length - count) + " bytes left to read");
      }
      os.write(tmpBuf, 0, n);
      count += n;
    }
  }

  /**
   * Handle "copy" command when basis file is accessed via memory mapped file.
   */
  private void applyCopyCommand(MappedByteBuffer mappedBuffer, OutputStream os, byte[] tmpBuf, long offset, long length)
                                                                                                                        throws IOException {
    // Seek to the right position
    mappedBuffer.position((int) offset);
    // This shares the mapped buffer's position with any other caller. Here each call sets it again
    // first.
    int count = 0;
    while (count < length) {
      int n = (int) Math.min(length - count, tmpBuf.length);
      mappedBuffer.get(tmpBuf, 0, n);
      os.write(tmpBuf, 0, n);
      count += n;
    }
  }

  /**
   * Handle "literal" command.
   * 
   * @param is
   *          The underlying input stream that holds patch file content to read content data from
   * @param os
   *          The underlying output stream that holds new file content to write content data to
   * @param tmpBuf
   *          The temporary buffer to move data from input stream to output stream
   * @param length
   *          The length of the literal command content
   * @throws RdiffException
   *           If there is no enough remaining data
   * @throws IOException
   */
  private void applyLiteralCommand(InputStream is, OutputStream os, byte[] tmpBuf, int length) throws RdiffException,
                                                                                              IOException {
    // We know int type is enough for this case: the length of literal command won't exceed Integer.MAX_VALUE
    int count = 0;
    while (count < length) {
      int n = is.read(tmpBuf, 0, Math.min(length - count, tmpBuf.length));
      if (n <= 0) {
        throw new RdiffException("LITERAL command: read literal bytes failed There are " + (length - count) + " bytes left to read");
      }
      os.write(tmpBuf, 0, n);
      count += n;
    }
  }

  /**
   * Read an int whose length is variable from the underlying stream.
   * 
   * @param is
   *          The underlying stream the we fetch int's value from
   * @param len
   *          The variable length
   * @param numBuf
   *          The byte buffer hold the temporary value
   * @return An int
   * @throws EOFException
   *           If the end of file is reached.
   * @throws IOException
   */
  private int readVariableLenInt(InputStream is, int len, byte[] numBuf) throws IOException {
    assert (numBuf.length >= 4) : "numbuf length is " + numBuf.length;
    assert (len <= 4) : "len is " + len;
    // Zeroing first makes the unread leading bytes zero, so a short big-endian field decodes as an
    // unsigned value.
    Arrays.fill(numBuf, (byte) 0);
    // The value bytes go right-aligned into the 4-byte buffer. For example, len 2 with bytes 0x01
    // 0x2C reads as 300.
    int n = RdiffUtil.tryReadFully(is, numBuf, 4 - len, len);
    if (n != len) {
      throw new EOFException("Read " + len + " bytes while only get " + n + " bytes");
    }
    return Ints.fromByteArray(numBuf);
  }

  /**
   * Read a long whose length is variable from the underlying stream.
   * 
   * @param is
   *          The underlying stream the we fetch int's value from
   * @param len
   *          The variable length
   * @param numBuf
   *          The byte buffer hold the temporary value
   * @return A long
   * @throws EOFException
   * @throws IOException
   */
  private long readVariableLenLong(InputStream is, int len, byte[] numBuf) throws IOException {
    assert (numBuf.length >= 8) : "numbuf length is " + numBuf.length;
    assert (len <= 8) : "len is " + len;
    Arrays.fill(numBuf, (byte) 0);
    // Right-aligned like the int version. An 8-byte value with the top bit set comes out negative,
    // and the caller rejects it.
    int n = RdiffUtil.tryReadFully(is, numBuf, 8 - len, len);
    if (n != len) {
      throw new EOFException("Read " + len + " bytes while only get " + n + " bytes");
    }
    return Longs.fromByteArray(numBuf);
  }

  /**
   * Reads a header and then commands until END. A delta with no END command ends in EOFException
   * from readByte.
   */
  public void apply(File inBasisFile, File inDeltaFile, File outNewFile) throws IOException, RdiffException {
    DataInputStream inputStream = null;
    OutputStream outputStream = null;
    RandomAccessFile basisStream = null;
    MappedByteBuffer mappedBuffer = null;
    try {
      basisStream = new RandomAccessFile(inBasisFile, "r");
      inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(inDeltaFile)));
      outputStream = new BufferedOutputStream(new FileOutputStream(outNewFile));
      if (_useMmap) {
        // A mapping is used only for basis files in the 100 MiB to 1 GiB range. Outside that range
        // RandomAccessFile is used even when mmap is requested.
        long length = inBasisFile.length();
        if (length >= BASIS_FILE_MAP_MIN_LENGTH && length < BASIS_FILE_MAP_MAX_LENGTH) {
          // Use memory mapped file only when we think it makes sense (100M <= file length < 1G)
          mappedBuffer = basisStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
        }
      }
      // Read magic
      int magic = inputStream.readInt();
      if (magic != RdiffDelta.RDIFF_DELTA_MAGIC) {
        throw new RdiffException("Rdiff PATCH: bad magic file:" + Integer.toHexString(magic));
      }
      byte[] numBuf = new byte[8]; // At most 8 bytes long
      byte[] dataBuf = new byte[2048]; // Transfer buffer for copy and literal data
      for (;;) {
        // readByte returns a signed value, but every opcode is at most 0x54, so signed range
        // checks work.
        byte cmd = inputStream.readByte();
        if (cmd == RdiffDelta.RS_OP_END) {
          break; // Break the loop immediately since we meet END command
        } else if (cmd >= RdiffDelta.RS_OP_COPY_N1_N1 && cmd <= RdiffDelta.RS_OP_COPY_N8_N8) {
          // Calc the length of offset and length variable
          int posBytes = 1 << ((cmd - RdiffDelta.RS_OP_COPY_N1_N1) >> 2);
          int lenBytes = 1 << ((cmd - RdiffDelta.RS_OP_COPY_N1_N1) & 3);
          long where = readVariableLenLong(inputStream, posBytes, numBuf);
          if (where < 0) {
            throw new RdiffException("COPY command: bad position " + where);
          }
          long length = readVariableLenLong(inputStream, lenBytes, numBuf);
          // The encoder never writes zero-length COPY or LITERAL, so one here means the delta is
          // broken.
          if (length <= 0) {
            throw new RdiffException("COPY command: bad length " + length);
          }
          if (mappedBuffer != null) {// Use mmap
            applyCopyCommand(mappedBuffer, outputStream, dataBuf, where, length);
          } else {// Use RandomAccessFile
            applyCopyCommand(basisStream, outputStream, dataBuf, where, length);
          }
        } else if (cmd >= RdiffDelta.RS_OP_LITERAL_N1 && cmd <= RdiffDelta.RS_OP_LITERAL_N8) {
          int lenBytes = 1 << (cmd - RdiffDelta.RS_OP_LITERAL_N1);
          // LITERAL_N8 gives 8, which an int length cannot hold.
          if (lenBytes > 4) {// Since int is the most length we can use, we have to fail earlier to catch this case
            throw new RdiffException("We don't support 8 byte length literal command");
          }
          int length = readVariableLenInt(inputStream, lenBytes, numBuf);
          // A 4-byte length with the top bit set decodes as negative and is rejected here.
          if (length <= 0) {
            throw new RdiffException("LITERAL command: bad length " + length);
          }
          applyLiteralCommand(inputStream, outputStream, dataBuf, length);
        } else {
          throw new RdiffException("Rdiff PATCH: Invalid Command 0x" + Integer.toHexString(cmd));
        }
      }
    } finally {
      if (basisStream != null) {
        basisStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }
}
