/*
 * Holds one block's id, weak checksum and its own copy of its strong checksum. It also folds a
 * weak checksum into the 16-bit tag that the indexers use to bucket blocks.
 */
package rdiff;

public final class BlockSignature {
  private final int _blockID;
  private final int _weakSum;
  private final byte[] _strongSum;

  public static final int BUCKET_TAG_BITS = 16;
  public static final int BUCKET_TAG_MASK = (1 << BUCKET_TAG_BITS) - 1;

  public BlockSignature(int id, int weakSum, byte[] strongSum, int offset, int len) {
    _blockID = id;
    _weakSum = weakSum;
    // Copies only the slice, so the caller can reuse its read buffer.
    _strongSum = new byte[len];
    System.arraycopy(strongSum, offset, _strongSum, 0, len);
  }

  public int getBlockID() {
    return _blockID;
  }

  public int getWeakSum() {
    return _weakSum;
  }

  public byte[] getStrongSum() {
    return _strongSum;
  }

  // 16 bit bucket tag derived from the weak checksum
  public static final int tagCode(int weakSum) {
    // use adler32 lowest 16 bits and highest bits sum
    int tag = ((weakSum & BUCKET_TAG_MASK) + ((weakSum >> 16) & BUCKET_TAG_MASK)) & BUCKET_TAG_MASK;
    // Example: 0x00030002 gives 2 + 3 = 5, and 0xFFFF0001 gives 0x10000, which is masked to 0.
    assert tag >= 0 : " tag is " + tag;
    return tag;
  }

  public final int tagCode() {
    return tagCode(_weakSum);
  }
}
