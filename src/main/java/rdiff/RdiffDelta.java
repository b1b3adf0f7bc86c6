package rdiff;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class builds delta file based on new file and the signature.
 * <p/>
 * This class isn't thread safe.
 */
@NotThreadSafe
public class RdiffDelta {

  /**
   * The magic number equals to "rs\002\066"
   */
  public static final int RDIFF_DELTA_MAGIC = 0x72730236;

  // Delta Commands

  public static final byte RS_OP_END = (byte) 0x00;

  /**
   * Literal opcodes run from N1 upward, so the length width is 1 << (cmd - RS_OP_LITERAL_N1);
   * RdiffPatch decodes it that way, so the order must stay as it is.
   */
  public static final byte RS_OP_LITERAL_N1 = (byte) 0x41;

  public static final byte RS_OP_LITERAL_N2 = (byte) 0x42;

  public static final byte RS_OP_LITERAL_N4 = (byte) 0x43;

  public static final byte RS_OP_LITERAL_N8 = (byte) 0x44;

  /**
   * Copy opcodes hold two width indexes: bits 2-3 give the position width and bits 0-1 the length
   * width. For example 0x4B is offset 6, which is position index 1 (2 bytes) and length index 2 (4
   * bytes).
   */
  public static final byte RS_OP_COPY_N1_N1 = (byte) 0x45;

  public static final byte RS_OP_COPY_N1_N2 = (byte) 0x46;

  public static final byte RS_OP_COPY_N1_N4 = (byte) 0x47;

  public static final byte RS_OP_COPY_N1_N8 = (byte) 0x48;

  public static final byte RS_OP_COPY_N2_N1 = (byte) 0x49;

  public static final byte RS_OP_COPY_N2_N2 = (byte) 0x4A;

  public static final byte RS_OP_COPY_N2_N4 = (byte) 0x4B;

  public static final byte RS_OP_COPY_N2_N8 = (byte) 0x4C;

  public static final byte RS_OP_COPY_N4_N1 = (byte) 0x4D;

  public static final byte RS_OP_COPY_N4_N2 = (byte) 0x4E;

  public static final byte RS_OP_COPY_N4_N4 = (byte) 0x4F;

  public static final byte RS_OP_COPY_N4_N8 = (byte) 0x50;

  public static final byte RS_OP_COPY_N8_N1 = (byte) 0x51;

  public static final byte RS_OP_COPY_N8_N2 = (byte) 0x52;

  public static final byte RS_OP_COPY_N8_N4 = (byte) 0x53;

  public static final byte RS_OP_COPY_N8_N8 = (byte) 0x54;

  /**
   * Default output buffer length.
   */
  public static final int DEFAULT_OUT_BUFFER_LEN = 16000;

  /**
   * Maximum output buffer length (1M).
   */
  public static final int MAX_OUT_BUFFER_LEN = 1048576;

  /**
   * Minimum output buffer length
   */
  public static final int MIN_OUT_BUFFER_LEN = 1024;

  /**
   * The crc32 value of the signature file. It is handed to the signature indexer.
   */
  private final long _sigFileCRC32Value;

  /**
   * The buffer length that output stream will use. We use this value to control out delta file data's in memory size.
   */
  private final int _outBufSize;

  /**
   * Whether to use mmap for reading signature file
   */
  private final boolean _useMmap;

  /**
   * The record that records the internal state of the build process. {@link RdiffDelta#build(File, File, File)} will
   * use it to judge what process to carry when reaching the end of a block matching search process.
   * <p/>
   * We also use this enum to control the build process.
   * 
   * @see RdiffDelta#build(File, File, File)
   */
  private static enum InternalState {
    /**
     * The last read block matched, or nothing has been read yet; the next step reads a fresh whole
     * block.
     */
    BLOCK_MATCHED, // Indicate that we are processing a matched block now
    /**
     * The window slides one byte at a time. buf[0, missLen) holds the unmatched bytes and the
     * window follows them.
     */
    BLOCK_MISSED, // Indicate that we are processing a missed block now
    END_OF_STREAM, // The file is reached to end
  }

  /**
   * A FilterInputStream that memorize whether it has reached the end of the underlying stream whenever read by
   * {@link #read()}, {@link #read(byte[], int, int)} methods.
   * <p/>
   * We need to know this since {@link DataInputStream} manipulate InputStream in following weird way: <code><pre>
   * try {
    result = n = in.read(buffer, 0, buffer.length);
  } catch (EOFException eof) {
    n = 0; 
  }
  if (n == 0) {
    // do some processing based on the fact that result is -1
  }
  // Using a counter to memorize end of file leads to bugs here. So I use the flag variable <code>bEOF</code>
   * </pre></code>
   */
  @NotThreadSafe
  private static class MemoryInputStream extends FilterInputStream {

    /**
     * The flag indicates whether we have reached the end of file
     */
    private boolean bEOF = false;

    /**
     * Every read of the new file in build goes through this wrapper, so after end of stream it
     * keeps reporting end of stream.
     */
    public MemoryInputStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      // Once end of stream has been seen, the underlying stream is not read again.
      if (bEOF) {
        // Emulate the behavior that DataInputStream expects. See the code snipped in the comment of this class
        throw new EOFException();
      }
      try {
        return in.read();
      } catch (EOFException e) {
        bEOF = true;
        throw e;
      }
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
      // After end of stream has been seen, -1 is returned straight away and the wrapped stream is
      // not touched.
      if (bEOF) {
        // Emulate the behavior that DataInputStream expects. See the code snipped in the comment of this class
        return -1;
      }
      int ret = in.read(b, off, len);
      // Only -1 sets the flag. A read of 0 bytes leaves the stream open.
      bEOF = (ret == -1);
      return ret;
    }

    @Override
    public int available() throws IOException {
      // Reports 0 after end of stream so callers do not try more reads.
      return bEOF ? 0 : in.available();
    }
  }

  /**
   * @param sigFileCRC32Value
   *          The crc32 value of the signature file.
   * @param outBufSize
   *          The buffer length this class will use. We use this value to control out delta file data's in memory size.
   * @param useMmap
   *          Whether the signature file should be memory mapped in memory when build and match
   */
  public RdiffDelta(long sigFileCRC32Value, int outBufSize, boolean useMmap) {
    Preconditions.checkArgument((outBufSize >= MIN_OUT_BUFFER_LEN && outBufSize <= MAX_OUT_BUFFER_LEN), "Invalid out buffer length "
                                                                                                        + outBufSize);
    _sigFileCRC32Value = sigFileCRC32Value;
    _outBufSize = outBufSize;
    _useMmap = useMmap;
  }

  /**
   * @param crc32Value
   *          The crc32 value of the signature file.
   */
  public RdiffDelta(long crc32Value) {
    this(crc32Value, DEFAULT_OUT_BUFFER_LEN, false);
  }

  /**
   * Emit delta file header :
   * <pre>
   * +--------------+
   * | 4 byte magic |
   * +--------------+
   * </pre>
   * 
   * @param stream
   *          The underlying output stream class will write header data to
   * @throws IOException
   */
  private void emitHeader(DataOutputStream stream) throws IOException {
    // Big-endian, 4 bytes.
    stream.write(Ints.toByteArray(RDIFF_DELTA_MAGIC), 0, 4);
    // The crc32 value is not part of the header
  }

  /**
   * Emit the delta file end command.
   * @param stream
   * @throws IOException
   */
  private void emitEndCommand(DataOutputStream stream) throws IOException {
    stream.writeByte(RS_OP_END);
  }

  /**
   * Emit a copy command
   * 
   * @param stream
   * @param pos
   *          The file position of the copy data
   * @param len
   *          The length of the copy data
   * @throws IOException
   */
  private void emitCopyingCommand(DataOutputStream stream, long pos, long len) throws IOException {
    assert (pos >= 0) : "pos is " + pos;
    assert (len > 0) : "len is " + len;
    // The widths must be 1, 2, 4 or 8 to match the opcode table; any other value throws.
    int posBytes = RdiffUtil.minimumBytesForLong(pos);
    int lenBytes = RdiffUtil.minimumBytesForLong(len);
    byte cmd;
    switch (posBytes) {
    case 1:
      cmd = RS_OP_COPY_N1_N1;
      break;
    case 2:
      cmd = RS_OP_COPY_N2_N1;
      break;
    case 4:
      cmd = RS_OP_COPY_N4_N1;
      break;
    case 8:
      cmd = RS_OP_COPY_N8_N1;
      break;
    default:
      throw new IllegalStateException("Illegal length " + posBytes);
    }
    switch (lenBytes) {
    case 1:
      // The length width index is added to the base chosen by position width. For example, a
      // 2-byte pos (N2_N1) with a 4-byte len gives 0x49 + 2 = 0x4B.
      cmd += 0;
      break;
    case 2:
      cmd += 1;
      break;
    case 4:
      cmd += 2;
      break;
    case 8:
      cmd += 3;
      break;
    default:
      throw new IllegalStateException("Illegal length " + lenBytes);
    }
    stream.writeByte(cmd);
    // Write the values out in most significant byte order
    stream.write(Longs.toByteArray(pos), 8 - posBytes, posBytes);
    // Only the low lenBytes bytes of the 8-byte big-endian value are written. For example, len 300
    // with lenBytes 2 writes 0x01 0x2C.
    stream.write(Longs.toByteArray(len), 8 - lenBytes, lenBytes);
  }

  /**
   * Emit literal command and write the content data to the stream
   * 
   * @param stream
   *          The underlying stream that write command and content data to
   * @param buf
   *          The buffer holds the content
   * @param off
   *          The offset off buffer the content resides in
   * @param len
   *          The length of the content
   * @throws IOException
   */
  private void emitLiteralCommand(DataOutputStream stream, byte[] buf, int off, int len) throws IOException {
    assert (len > 0) : "len is " + len;
    // The width comes from the int value, so it is never 8 unless the helper returns 8 for it.
    // That case is rejected anyway because RdiffPatch reads literal lengths as int.
    int lenBytes = RdiffUtil.minimumBytesForLong(len);
    byte cmd;
    switch (lenBytes) {
    case 1:
      cmd = RS_OP_LITERAL_N1;
      break;
    case 2:
      cmd = RS_OP_LITERAL_N2;
      break;
    case 4:
      cmd = RS_OP_LITERAL_N4;
      break;
    case 8:
      // The patcher rejects LITERAL_N8 too, so the two sides must stay in step.
      throw new IllegalStateException("We don't support 8 byte length of literal command");
    default:
      throw new IllegalStateException("Illegal length " + lenBytes);
    }
    stream.writeByte(cmd);
    // Write the length out in most significant byte order
    stream.write(Ints.toByteArray(len), 4 - lenBytes, lenBytes);
    // Write the actual content now
    stream.write(buf, off, len);
  }

  /**
   * Build the delta file using signature file and new file. The signature file will be used to search matching blocks.
   * 
   * @param inSigFile
   *          The signature file
   * @param inNewFile
   *          The new file
   * @param outDeltaFile
   *          The delta file this method will generate.
   * @throws IOException
   * @throws RdiffException
   */
  public void build(File inSigFile, File inNewFile, File outDeltaFile) throws IOException, RdiffException {
    // Starting as BLOCK_MATCHED with matchLen 0 makes the first step read a whole block without
    // emitting anything.
    InternalState lastBlockState = InternalState.BLOCK_MATCHED;
    RdiffAdler32 adler32 = new RdiffAdler32();
    // The CRC is passed on so loadFromFile can reject a signature file that does not match.
    RdiffSignatureIndexer indexer = _useMmap ? new MmapSignatureIndexer(_sigFileCRC32Value) : new HeapSignatureIndexer(_sigFileCRC32Value);
    InputStream inputStream = null;
    DataOutputStream outputStream = null;
    long matchPos = 0;
    long matchLen = 0;
    int missLen = 0;
    int pendingBytes = 0;
    try {
      // Load signature information into memory first
      indexer.loadFromFile(inSigFile);
      int blockSize = indexer.getBlockSize();
      // A block size below the builder's minimum can only come from a bad or foreign signature
      // file.
      if (blockSize < RdiffSignatureBuilder.MIN_BLOCK_SIZE) {
        throw new RdiffException("Invalid block size " + blockSize);
      }
      // Room for the missed bytes up to the output buffer size plus one pending block
      byte[] buf = new byte[_outBufSize + blockSize];
      inputStream = new MemoryInputStream(new BufferedInputStream(new FileInputStream(inNewFile)));
      outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outDeltaFile)));
      emitHeader(outputStream);
      // Read the file one block by another.
      for (;;) {
        // Assertions guaranteed by the matching algorithm and the logic in the following code
        assert (matchLen <= 0 || missLen <= 0) : "matchLen " + matchLen + " missLen " + missLen;

        switch (lastBlockState) {
        case END_OF_STREAM:
          // Only BLOCK_MISSED leads here once no window bytes remain, and BLOCK_MATCHED only leads
          // here on an empty read; both paths leave pendingBytes at 0.
          assert (pendingBytes == 0) : "pendingBytes " + pendingBytes;
          // Whatever run is still open gets flushed here. At most one of the two is non-zero, as
          // the assertion above requires.
          if (matchLen > 0) {
            emitCopyingCommand(outputStream, matchPos, matchLen);
          } else if (missLen > 0) {
            emitLiteralCommand(outputStream, buf, 0, missLen);
          }
          emitEndCommand(outputStream);
          return;
        case BLOCK_MATCHED: {
          assert (pendingBytes == 0 && missLen == 0) : "pendingBytes " + pendingBytes + " missLen " + missLen;
          // A short final block (n < blockSize) is still looked up, so the tail of the file can
          // match the short last signature block.
          int n = RdiffUtil.tryReadFully(inputStream, buf, 0, blockSize);
          if (n <= 0) {
            lastBlockState = InternalState.END_OF_STREAM;
            continue;
          }
          pendingBytes = n;
          adler32.reset();
          adler32.update(buf, 0, pendingBytes);
          int weakSum = adler32.getValue();
          // The strong sum is checked only when the weak sum has a candidate, so a weak hit alone
          // is not a match.
          long pos = indexer.searchForBlock(weakSum, buf, 0, pendingBytes);
          if (pos >= 0) {
            // A block that continues right where the previous match ended in the basis file
            // extends the same COPY instead of opening a new one.
            if (matchLen > 0 && pos == matchPos + matchLen) {
              matchLen += pendingBytes;
            } else {
              if (matchLen > 0) {
                // Copy last matched block now
                emitCopyingCommand(outputStream, matchPos, matchLen);
              }
              // Set up for next block
              matchPos = pos;
              matchLen = pendingBytes;
            }
            pendingBytes = 0;
            lastBlockState = InternalState.BLOCK_MATCHED;
          } else {// Not matching
            if (matchLen > 0) { // Dump last matching command since last block is not a match
              emitCopyingCommand(outputStream, matchPos, matchLen);
              // This reset keeps the BLOCK_MISSED assertion that matchPos and matchLen are zero.
              matchPos = matchLen = 0;
            }
            // buf[0] becomes the first missed byte and the window moves to buf[1 .. n).
            missLen = 1; // The former one byte of the block is missed
            assert (pendingBytes > 0) : "pendingBytes " + pendingBytes;
            --pendingBytes; // Consumed needed byte.
            lastBlockState = InternalState.BLOCK_MISSED;
          }
          break;
        }
        case BLOCK_MISSED: {
          assert (matchPos == 0 && matchLen == 0) : " matchPos " + matchPos + " matchLen " + matchLen;
          assert (missLen > 0 && pendingBytes >= 0) : "pendingBytes " + pendingBytes + " missLen " + missLen;
          // The window sits in buf[missLen, missLen + pendingBytes), so the next byte goes right
          // after it.
          int nextByteOffset = missLen + pendingBytes;
          // missLen is flushed once it reaches _outBufSize, and the window is at most one block,
          // so buf (size _outBufSize + blockSize) always has room.
          assert (nextByteOffset + 1 <= buf.length) : "offset " + nextByteOffset + " buffer length " + buf.length;
          // Reads one byte at a time. The MemoryInputStream flag keeps this from reading past end
          // of stream.
          int n = inputStream.read(buf, nextByteOffset, 1);
          if (n > 0) {
            ++pendingBytes;
            // Rolling update: buf[missLen - 1] just left the window and the new byte entered it,
            // so the sum covers the window without a full recompute.
            adler32.rotate(buf[missLen - 1], buf[nextByteOffset]);
          } else if (pendingBytes > 0) {
            // At end of stream the window only shrinks, so the short blocks at the tail still get
            // their own lookup.
            adler32.rollOut(buf[missLen - 1]);
          } else { // pendingBytes == 0 and we reached the end of file
            lastBlockState = InternalState.END_OF_STREAM;
            continue;
          }
          int weakSum = adler32.getValue();
          long pos = indexer.searchForBlock(weakSum, buf, missLen, pendingBytes);
          if (pos >= 0) { // We got a matched block
            // This is always true here, because the BLOCK_MISSED entry assertion requires missLen
            // > 0.
            if (missLen > 0) { // Copy missed block content now
              emitLiteralCommand(outputStream, buf, 0, missLen);
            }
            matchPos = pos;
            // A match found after a miss starts a new COPY run; a later aligned block can still
            // extend it.
            matchLen = pendingBytes;
            pendingBytes = 0;
            missLen = 0;
            lastBlockState = InternalState.BLOCK_MATCHED;
          } else { // Not matching
            // When the literal is flushed, the window is moved to the front of buf so the offsets
            // stay valid.
            if (missLen >= _outBufSize) {// dump missed due to its big enough
              emitLiteralCommand(outputStream, buf, 0, missLen);
              System.arraycopy(buf, missLen, buf, 0, pendingBytes);
              missLen = 0;
            }
            // The window's first byte moves into the missed region, which slides the window
            // forward by one.
            missLen++;
            assert (pendingBytes > 0) : "pendingBytes " + pendingBytes;
            --pendingBytes;
            lastBlockState = InternalState.BLOCK_MISSED;
          }
          break;
        }
        }
      }
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } finally {
        // Unload runs even when build or a close fails, so the index is freed on every path.
        indexer.unload();
      }
    }
  }
}
