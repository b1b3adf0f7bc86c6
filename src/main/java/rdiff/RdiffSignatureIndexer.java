package rdiff;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import sun.security.provider.MD4;

/**
 * The class builds signature lookup structure for delta building and provides appropriate search method for matching
 * current block
 */
@NotThreadSafe
public abstract class RdiffSignatureIndexer {

  /**
   * The block length will be used
   */
  int _blockSize;

  /**
   * The strong checksum byte number for the block
   */
  int _strongSumLen;

  /**
   * The strong checksum algroithm used by the block
   */
  RdiffSignatureBuilder.StrongSumAlgorithm _strongSumAlgorithm;

  /**
   * The {@link MessageDigest} used to generate block's strong hash. It's lazy initialized upon calcStrongSum method.
   */
  MessageDigest _digest;

  /**
   * The crc32 value calculated for the signature file when it was written.
   */
  final long _crc32Value;

  /**
   * The expected CRC is fixed at construction, and loadFromFile is documented to check the file
   * against it.
   */
  RdiffSignatureIndexer(long crc32Value) {
    _crc32Value = crc32Value;
  }

  /**
   * Calculate strong hash value of a block of data.
   * 
   * @param buf
   *          The data buffer
   * @param off
   *          The offset of the buffer the block data resides in
   * @param len
   *          The length of the block data
   * @return An byte array as the strong hash value
   */
  byte[] calcStrongSum(byte[] buf, int off, int len) {
    // The digest is created on first use, after loadFromFile has set _strongSumAlgorithm, and
    // reused after that.
    if (_digest != null) {
      _digest.reset();
    } else {
      try {
        switch (_strongSumAlgorithm) {
        case STRONG_SUM_ALGORITHM_MD5:
          _digest = MessageDigest.getInstance("MD5");
          break;
        case STRONG_SUM_ALGORITHM_MD4:
          _digest = MD4.getInstance();
          break;
        default:
          throw new IllegalArgumentException("Unknown algorithm type " + _strongSumAlgorithm);
        }
      } catch (NoSuchAlgorithmException e) {
        throw new UnsupportedOperationException("MD5 is not supported", e);
      }
    }
    _digest.update(buf, off, len);
    byte[] hash = _digest.digest();
    // Sums must be cut to the same length the builder used, or comparisons against the signature
    // file will never match.
    assert (_strongSumLen <= hash.length) : " strong sum len " + _strongSumLen;
    if (_strongSumLen == hash.length) {
      return hash;
    } else {
      return Arrays.copyOfRange(hash, 0, _strongSumLen);
    }
  }

  /**
   * Load signature data from signature file. This method must be called before {@link #searchForBlock(int, byte[], int, int)}
   * can be used.
   * 
   * @param sigFile
   *          The signature file
   * @throws IOException
   * @throws RdiffException
   *           If the file is not identical to the signature file configured in
   *           {@link #RdiffSignatureIndexer(long)} method.
   * @see #searchForBlock(int, byte[], int, int)
   */
  public abstract void loadFromFile(File sigFile) throws IOException, RdiffException;

  /**
   * Unload signature metadata. After this method is called, the metadata is gone and can't be used anymore.
   */
  public abstract void unload();

  /**
   * Search for matched block using signature metadata.
   * 
   * @param weakSum
   *          The block weak sum
   * @param buf
   *          The data buffer
   * @param off
   *          The offset of the buffer the block data resides in
   * @param len
   *          The length of the block data
   * @return The block position in the basis file if the block is found, -1 if it's not
   */
  public abstract long searchForBlock(int weakSum, byte[] buf, int off, int len);

  /**
   * Get block length
   * 
   * @return The block length
   */
  public int getBlockSize() {
    // The value is only valid after loadFromFile; before that it is 0.
    return _blockSize;
  }
}
