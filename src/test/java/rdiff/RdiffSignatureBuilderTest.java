package rdiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds signatures of random basis files and reads them back field by field. The test checks the
 * header, the record count, the sums of the short last block and that the returned value is the
 * CRC32 of the whole signature file. The default builder's header and size are checked too, along
 * with the constructor's bounds on block size and strong-sum length.
 */
class RdiffSignatureBuilderTest {
  @TempDir
  File dir;

  @Test
  void writesHeaderAndOneRecordPerBlockWithShortLastBlockAndReturnsItsCrc32() throws Exception {
    byte[] data = new byte[3 * 512 + 100];
    new Random(1).nextBytes(data);
    File basis = new File(dir, "basis");
    Files.write(basis.toPath(), data);
    File sig = new File(dir, "sig");
    long crc = new RdiffSignatureBuilder(512, 12, RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5).build(basis, sig);

    // 1636 bytes in 512-byte blocks make three full blocks and a 100-byte tail, so there are four
    // records of a 4-byte weak sum and a 12-byte strong sum after the 12-byte header, 76 bytes in
    // all.
    assertEquals(12 + 4 * (4 + 12), sig.length());
    CRC32 fileCrc = new CRC32();
    fileCrc.update(Files.readAllBytes(sig.toPath()));
    assertEquals(fileCrc.getValue(), crc);
    try (DataInputStream in = new DataInputStream(new FileInputStream(sig))) {
      assertEquals(0x72730536, in.readInt());
      assertEquals(512, in.readInt());
      assertEquals(12, in.readInt());
      // Skipping three records reaches the tail's record. Its weak sum covers only the tail's 100
      // bytes, and its strong sum is the tail's MD5 cut to 12 bytes.
      in.skipBytes(3 * (4 + 12));
      RdiffAdler32 adler = new RdiffAdler32();
      adler.update(data, 3 * 512, 100);
      assertEquals(adler.getValue(), in.readInt());
      byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, 3 * 512, data.length));
      byte[] strong = new byte[12];
      in.readFully(strong);
      assertArrayEquals(Arrays.copyOf(md5, 12), strong);
    }

    // Rebuilding over the same sig file with defaults (2048-byte blocks, 8-byte strong sums)
    // leaves one record for the 1636-byte basis, so the file is 12 + 12 = 24 bytes.
    new RdiffSignatureBuilder().build(basis, sig);
    assertEquals(12 + 1 * (4 + 8), sig.length());
    try (DataInputStream in = new DataInputStream(new FileInputStream(sig))) {
      assertEquals(0x72730136, in.readInt());
      assertEquals(2048, in.readInt());
      assertEquals(8, in.readInt());
    }
  }

  @Test
  void rejectsBadBlockSizeOrStrongSumLength() {
    RdiffSignatureBuilder.StrongSumAlgorithm md4 = RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;
    // A block size of 511 and strong-sum lengths of 7 and 17 must each throw.
    assertThrows(IllegalArgumentException.class, () -> new RdiffSignatureBuilder(511, 8, md4));
    assertThrows(IllegalArgumentException.class, () -> new RdiffSignatureBuilder(512, 7, md4));
    assertThrows(IllegalArgumentException.class, () -> new RdiffSignatureBuilder(512, 17, md4));
  }
}
