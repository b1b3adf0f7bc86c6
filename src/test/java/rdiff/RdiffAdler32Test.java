/*
 * Checks that the rolling RdiffAdler32 operations give the same value as a fresh checksum over the
 * window they leave.
 */
package rdiff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class RdiffAdler32Test {
  @Test
  void rollingEqualsFreshUpdateOverTheSameWindow() {
    byte[] buf = new byte[64];
    new Random(5).nextBytes(buf);
    RdiffAdler32 rolling = new RdiffAdler32();
    rolling.update(buf, 0, 16);
    // rotate drops buf[0] and takes in buf[16], sliding the 16-byte window from [0,16) to [1,17);
    // rollIn then grows it to [1,18) and rollOut shrinks it to [2,18).
    rolling.rotate(buf[0], buf[16]);
    assertEquals(fresh(buf, 1, 16), rolling.getValue());
    rolling.rollIn(buf[17]);
    assertEquals(fresh(buf, 1, 17), rolling.getValue());
    rolling.rollOut(buf[1]);
    assertEquals(fresh(buf, 2, 16), rolling.getValue());
  }

  private static int fresh(byte[] buf, int off, int len) {
    RdiffAdler32 adler = new RdiffAdler32();
    adler.update(buf, off, len);
    return adler.getValue();
  }
}
