package rdiff;

import com.google.common.primitives.UnsignedBytes;

import net.jcip.annotations.NotThreadSafe;

/**
 * Rdiff Adler32 checksum is based on original Adler32 checksum with offset 31
 * for each processed byte
 */
@NotThreadSafe
public class RdiffAdler32 {
  private static final long UNSIGNED_INT_MASK = 0xFFFFFFFFL;
  private static final long UNSIGNED_SHORT_MASK = 0xFFFFL;

  /**
   * Every byte adds this offset, so the sums differ from plain Adler32.
   */
  private static final long RDIFF_ADLER32_CHAR_OFFSET = 31;

  // current processing byte count
  private int _count;
  // adler32 sum part 1
  private long _s1;
  // adler32 sum part 2
  private long _s2;
  // temporarily buffer
  private int[] _t = new int[4];

  public RdiffAdler32() {
    reset();
  }

  public final int getValue() {
    // The low 16 bits of s1 form the low half and the low 16 bits of s2 form the high half.
    return (int)((_s1 & UNSIGNED_SHORT_MASK) + ((_s2 & UNSIGNED_SHORT_MASK) << 16));
  }

  public final void reset() {
    _s1 = _s2 = _count = 0;
  }

  /**
   * update checksum with input buffer, equivalent to rollIn byte one by one
   */
  public final void update(byte[] buf, int off, int len) {
    // plain Adler32 with additional char offset added
    int i = off;
    // speed up by processing 4 bytes together
    for (; i < off + len - 4; i += 4) {
      _t[0] = UnsignedBytes.toInt(buf[i + 0]);
      _t[1] = UnsignedBytes.toInt(buf[i + 1]);
      _t[2] = UnsignedBytes.toInt(buf[i + 2]);
      _t[3] = UnsignedBytes.toInt(buf[i + 3]);
      // Expanding four single steps gives s2 += 4*s1 + 4*b0 + 3*b1 + 2*b2 + b3 plus (4+3+2+1) = 10
      // offsets.
      _s2 += 4 * (_s1 + _t[0]) + 3 * _t[1] + 2 * _t[2] + _t[3] + 10 * RDIFF_ADLER32_CHAR_OFFSET;
      _s1 += _t[0] + _t[1] + _t[2] + _t[3] + 4 * RDIFF_ADLER32_CHAR_OFFSET;
    }
    // remaining bytes
    for (; i < off + len; ++i) {
      _s1 += UnsignedBytes.toInt(buf[i]) + RDIFF_ADLER32_CHAR_OFFSET;
      _s2 += _s1;
    }
    // keep the sums as unsigned 32 bit values
    _s2 &= UNSIGNED_INT_MASK;
    _s1 &= UNSIGNED_INT_MASK;
    _count += len;
  }

  // replace the outgoing byte with the incoming byte in the rolling window
  public final void rotate(byte out, byte in) {
    _s1 += UnsignedBytes.toInt(in) - UnsignedBytes.toInt(out);
    // Removes the outgoing byte's _count weighted share from s2; the window length stays the same.
    _s2 += _s1 - _count * (UnsignedBytes.toInt(out) + RDIFF_ADLER32_CHAR_OFFSET);

    // keep the sums as unsigned 32 bit values
    _s2 &= UNSIGNED_INT_MASK;
    _s1 &= UNSIGNED_INT_MASK;
  }

  public final void rollIn(byte ch) {
    _s1 += UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET;
    _s2 += _s1;
    // keep the sums as unsigned 32 bit values
    _s2 &= UNSIGNED_INT_MASK;
    _s1 &= UNSIGNED_INT_MASK;
    // _count is the window length that rollOut and rotate use as the weight.
    _count++;
  }

  public final void rollOut(byte ch) {
    _s1 -= UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET;
    _s2 -= _count * (UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET);
    // keep the sums as unsigned 32 bit values
    _s2 &= UNSIGNED_INT_MASK;
    _s1 &= UNSIGNED_INT_MASK;
    _count--;
  }
}
