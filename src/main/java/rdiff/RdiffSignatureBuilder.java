package rdiff;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;

import sun.security.provider.MD4;

/**
 * A util class calculate signature info for a file.
 */
@NotThreadSafe
public final class RdiffSignatureBuilder {

  /**
   * The signature file header's length, aka. magic(4 bytes) + block length (4 bytes) + strong sum length (4 bytes)
   */
  public static final int SIG_FILE_HEADER_LENGTH = 12;

  /**
   * The byte number needed for adler32 value
   */
  public static final int RDIFF_ADLER32_BYTES = 4;

  /**
   * The magic constant for signature file with MD4 strong sum, 0x72730136.
   */
  public static final int RDIFF_SIG_MAGIC_MD4 = 0x72730136;

  /**
   * The magic constant for signature file with MD5 strong sum, 0x72730536.
   */
  public static final int RDIFF_SIG_MAGIC_MD5 = 0x72730536;

  /**
   * The maximum length of the message digest bytes for generating rdiff block
   * 
   * @see #calcStrongSum(byte[], int, int)
   */
  public static final int MAX_RDIFF_MD_LENGTH = 16;

  /**
   * The minimal length of the message digest bytes for generating rdiff block
   * 
   * @see #calcStrongSum(byte[], int, int)
   */
  public static final int MIN_RDIFF_MD_LENGTH = 8;

  /**
   * The default Rdiff block size.
   */
  public static final int DEFAULT_BLOCK_SIZE = 2048;

  /**
   * Min Rdiff block size
   */
  public static final int MIN_BLOCK_SIZE = 512;

  /**
   * Default strong sum length.
   */
  public static final int DEFAULT_STRONG_SUM_LEN = 8;

  /**
   * The strong sum algorithm used for generating block sum
   */
  public enum StrongSumAlgorithm {
    STRONG_SUM_ALGORITHM_MD4, STRONG_SUM_ALGORITHM_MD5
  }

  /**
   * The default strong sum algorithm
   */
  public static final StrongSumAlgorithm DEFAULT_STRONG_SUM_ALGORITHM = StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;

  private final int _blockSize;

  private final int _strongSumLen;

  private final StrongSumAlgorithm _strongSumAlgorithm;

  /**
   * The RdiffAdler32 used to calculate weak hash for a block
   */
  private final RdiffAdler32 _adler32;

  /**
   * The {@link MessageDigest} used to generate block's strong hash
   */
  private final MessageDigest _digest;

  /**
   * @param blockSize
   *          The block size the generated signature file will have
   * @param strongSumLen
   *          The length of MD bytes that will be kept
   * @param strongSumAlgorithm
   *          The algorithm used to calculate block strong hash
   * @throws UnsupportedOperationException
   *           If MD4 or MD5 is not supported in current Java runtime
   * @throws IllegalArgumentException
   *           If blockSize or strongSumLen is not valid
   */
  public RdiffSignatureBuilder(int blockSize, int strongSumLen, StrongSumAlgorithm strongSumAlgorithm) {
    // Shorter digests are cut to strongSumLen bytes, and 16 is the full MD4 and MD5 size.
    Preconditions.checkArgument(blockSize >= MIN_BLOCK_SIZE && strongSumLen <= MAX_RDIFF_MD_LENGTH
                                && strongSumLen >= MIN_RDIFF_MD_LENGTH);
    _blockSize = blockSize;
    _strongSumLen = strongSumLen;
    _strongSumAlgorithm = strongSumAlgorithm;
    _adler32 = new RdiffAdler32();
    try {
      // MD4 does not come from MessageDigest.getInstance; it comes from the JDK-internal provider
      // class.
      _digest = _strongSumAlgorithm == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5 ? MessageDigest.getInstance("MD5")
                                                                                  : MD4.getInstance();
    } catch (NoSuchAlgorithmException e) {
      throw new UnsupportedOperationException("Hash algorithm is not supported", e);
    }
  }

  /**
   * Default constructor with default block size and default strong sum length. The default strong sum algorithm is
   * {@link StrongSumAlgorithm#STRONG_SUM_ALGORITHM_MD4}.
   * 
   * @see #RdiffSignatureBuilder(int, int, StrongSumAlgorithm)
   * @see #DEFAULT_BLOCK_SIZE
   * @see #DEFAULT_STRONG_SUM_LEN
   * @see #DEFAULT_STRONG_SUM_ALGORITHM
   */
  public RdiffSignatureBuilder() {
    this(DEFAULT_BLOCK_SIZE, DEFAULT_STRONG_SUM_LEN, DEFAULT_STRONG_SUM_ALGORITHM);
  }

  /**
   * Calculate strong sum for rdiff block
   * 
   * @param buf
   *          The data buffer
   * @param off
   *          The offset of data buffer the block data resides in
   * @param len
   *          The block data's length
   * @return The strong sum bytes whose length is defined strongSumLen argument of
   *         {@link #RdiffSignatureBuilder(int, int, StrongSumAlgorithm)}.
   */
  private byte[] calcStrongSum(byte[] buf, int off, int len) {
    _digest.reset();
    _digest.update(buf, off, len);
    byte[] hash = _digest.digest();
    assert (_strongSumLen <= hash.length) : "strong sum len " + _strongSumLen;
    // The digest is returned as is when no truncation is needed; otherwise only its leading bytes
    // are kept.
    if (_strongSumLen == hash.length) {
      return hash;
    } else {
      return Arrays.copyOfRange(hash, 0, _strongSumLen);
    }
  }

  /**
   * Calculate weak sum for rdiff block
   * 
   * @param buf
   *          The data buffer
   * @param off
   *          The offset of data buffer the block data resides in
   * @param len
   *          The block data's length
   * @return An int value as the weak sum
   */
  private int calcWeakSum(byte[] buf, int off, int len) {
    _adler32.reset();
    _adler32.update(buf, off, len);
    return _adler32.getValue();
  }

  /**
   * Calculate signature information for a basis file and store the information into an output file
   * 
   * @param inBasisFile
   *          The basis file the build will use
   * @param outSigFile
   *          The signature file the build will generate
   * @return The crc32 value of the output file
   * @throws IOException
   *           If read/write file failed
   */
  public long build(File inBasisFile, File outSigFile) throws IOException {
    CRC32 crc32 = new CRC32();
    InputStream is = null;
    DataOutputStream dos = null;
    try {
      is = new BufferedInputStream(new FileInputStream(inBasisFile));
      dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outSigFile)));
      int magic;
      switch (_strongSumAlgorithm) {
      case STRONG_SUM_ALGORITHM_MD5:
        magic = RDIFF_SIG_MAGIC_MD5;
        break;
      case STRONG_SUM_ALGORITHM_MD4:
        magic = RDIFF_SIG_MAGIC_MD4;
        break;
      default:
        throw new IllegalStateException("Why we are here");
      }
      // The header is the 12 bytes of SIG_FILE_HEADER_LENGTH: magic, block size and strong sum
      // length, each a big-endian int.
      dos.writeInt(magic);
      dos.writeInt(_blockSize);
      dos.writeInt(_strongSumLen);
      // Remember the basic information that the digest holds at first
      crc32.update(Ints.toByteArray(magic));
      crc32.update(Ints.toByteArray(_blockSize));
      crc32.update(Ints.toByteArray(_strongSumLen));

      // Read the file one block by another.
      byte[] buf = new byte[_blockSize];
      // Each block writes a 4-byte weak sum plus strongSumLen bytes. The last block may be short,
      // and an empty file writes only the header.
      for (int n; (n = RdiffUtil.tryReadFully(is, buf)) > 0;) {
        int weakSum = calcWeakSum(buf, 0, n);
        dos.writeInt(weakSum);
        byte[] strongSum = calcStrongSum(buf, 0, n);
        dos.write(strongSum);
        // Record the weak and strong sums into the digest
        crc32.update(Ints.toByteArray(weakSum));
        crc32.update(strongSum);
      }
    } finally {
      if (is != null) {
        is.close();
      }

      if (dos != null) {
        dos.close();
      }
    }
    // This value has to be passed to RdiffDelta so the indexer can check the signature file
    // against it.
    return crc32.getValue();
  }

}
