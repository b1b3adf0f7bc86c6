package rdiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.LongFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs every check against both the heap and the memory-mapped signature indexer, each built from
 * the CRC that signature building returned. One test loads a real signature and searches it for
 * basis blocks and a foreign block. The other loads copies of the signature that have been damaged
 * in three ways and expects each load to fail.
 */
class RdiffSignatureIndexerTest {
  @TempDir
  File dir;

  /**
   * Each factory takes the signature CRC, so the same test body can run on both indexer kinds.
   */
  private static final LongFunction<RdiffSignatureIndexer> HEAP = HeapSignatureIndexer::new;

  private static final LongFunction<RdiffSignatureIndexer> MMAP = MmapSignatureIndexer::new;

  @Test
  void findsBlocksOfTheBasisAndNothingElse() throws Exception {
    // Ten full 512-byte blocks plus a 200-byte tail, which gets a record of its own.
    byte[] data = new byte[10 * 512 + 200];
    new Random(3).nextBytes(data);
    byte[] other = new byte[512];
    new Random(4).nextBytes(other);
    File basis = new File(dir, "basis");
    Files.write(basis.toPath(), data);
    File sig = new File(dir, "sig");
    long crc = new RdiffSignatureBuilder(512, 16, RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4).build(basis, sig);

    for (LongFunction<RdiffSignatureIndexer> factory : List.of(HEAP, MMAP)) {
      RdiffSignatureIndexer indexer = factory.apply(crc);
      indexer.loadFromFile(sig);
      try {
        // searchForBlock returns the basis offset of the matching block: block 7 is at 3584, the
        // short tail is found at 5120 with its own length 200, and a block from unrelated random
        // data gives -1.
        assertEquals(7 * 512, search(indexer, data, 7 * 512, 512));
        assertEquals(10 * 512, search(indexer, data, 10 * 512, 200));
        assertEquals(-1, search(indexer, other, 0, 512));
      } finally {
        // In finally so unload runs even when an assertion fails.
        indexer.unload();
      }
    }
  }

  @Test
  void rejectsCorruptedMagicOrWeakSumAndTruncatedRecord() throws Exception {
    File basis = new File(dir, "basis");
    // With default settings 3000 zero bytes give two records, one for a 2048-byte block and one
    // for a 952-byte tail.
    Files.write(basis.toPath(), new byte[3000]);
    File sig = new File(dir, "sig");
    long crc = new RdiffSignatureBuilder().build(basis, sig);
    File badMagic = new File(dir, "badMagic");
    Files.copy(sig.toPath(), badMagic.toPath());
    try (RandomAccessFile file = new RandomAccessFile(badMagic, "rw")) {
      file.writeInt(0x72730236);
    }
    File badWeakSum = new File(dir, "badWeakSum");
    Files.copy(sig.toPath(), badWeakSum.toPath());
    try (RandomAccessFile file = new RandomAccessFile(badWeakSum, "rw")) {
      // Offset 12 is the first byte after the header, the start of the first record's weak sum;
      // XOR with 0x40 flips one bit of it.
      file.seek(12);
      int top = file.read();
      file.seek(12);
      file.write(top ^ 0x40);
    }
    File truncated = new File(dir, "truncated");
    Files.copy(sig.toPath(), truncated.toPath());
    try (RandomAccessFile file = new RandomAccessFile(truncated, "rw")) {
      // Cutting 3 bytes leaves the last record incomplete.
      file.setLength(file.length() - 3);
    }

    for (LongFunction<RdiffSignatureIndexer> factory : List.of(HEAP, MMAP)) {
      assertThrows(RdiffException.class, () -> factory.apply(crc).loadFromFile(badMagic));
      assertThrows(RdiffException.class, () -> factory.apply(crc).loadFromFile(badWeakSum));
      assertThrows(RdiffException.class, () -> factory.apply(crc).loadFromFile(truncated));
    }
  }

  /**
   * Computes the Adler sum of exactly the window given and hands it, with the same window, to
   * searchForBlock.
   */
  private static long search(RdiffSignatureIndexer indexer, byte[] buf, int off, int len) {
    RdiffAdler32 adler = new RdiffAdler32();
    adler.update(buf, off, len);
    return indexer.searchForBlock(adler.getValue(), buf, off, len);
  }
}
