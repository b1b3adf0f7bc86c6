/*
 * Round-trips data through signature, delta and patch. The basis is signed, a delta of an edited
 * copy is built against that signature, and patching the basis must give back the edited copy byte
 * for byte. The round trip runs once without and once with useMmap. A second test checks the
 * out-buffer bounds of the RdiffDelta constructor.
 */
package rdiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RdiffDeltaTest {
  @TempDir
  File dir;

  @ParameterizedTest
  @ValueSource(booleans = { false, true })
  void patchingTheBasisWithTheDeltaGivesTheNewFile(boolean useMmap) throws Exception {
    Random random = new Random(2);
    byte[] basis = new byte[100000];
    random.nextBytes(basis);
    byte[] changed = new byte[3000]; // longer than the out buffer, so the literal is flushed midway
    random.nextBytes(changed);
    // The new file is the basis with 13 bytes inserted after offset 10000, basis[40000,45000)
    // removed and basis[65000,68000) replaced by 3000 random bytes.
    ByteArrayOutputStream newData = new ByteArrayOutputStream();
    newData.write(basis, 0, 10000);
    newData.write("inserted text".getBytes());
    newData.write(basis, 10000, 30000); // basis[40000, 45000) is deleted
    newData.write(basis, 45000, 20000);
    newData.write(changed);
    newData.write(basis, 68000, 32000);
    File basisFile = write("basis", basis);
    File newFile = write("new", newData.toByteArray());
    File sig = new File(dir, "sig");
    File delta = new File(dir, "delta");
    File out = new File(dir, "out");

    long crc = new RdiffSignatureBuilder().build(basisFile, sig);
    new RdiffDelta(crc, RdiffDelta.MIN_OUT_BUFFER_LEN, useMmap).build(sig, newFile, delta);
    new RdiffPatch(false).apply(basisFile, delta, out);

    assertArrayEquals(newData.toByteArray(), Files.readAllBytes(out.toPath()));
    // The new file is 10000+13+30000+20000+3000+32000 = 95013 bytes, so the delta must stay under
    // 9501 bytes. That only holds if the unchanged stretches become copy commands rather than
    // literals.
    assertTrue(delta.length() < newFile.length() / 10, "delta length " + delta.length());
    // The CRC passed to RdiffDelta has to be the one the signature build returned; with it off by
    // one, build must throw.
    assertThrows(RdiffException.class, () -> new RdiffDelta(crc + 1, RdiffDelta.DEFAULT_OUT_BUFFER_LEN, useMmap).build(sig, newFile, delta));
  }

  @Test
  void rejectsOutBufferSizeOutOfRange() {
    assertThrows(IllegalArgumentException.class, () -> new RdiffDelta(0, 0, false));
    assertThrows(IllegalArgumentException.class, () -> new RdiffDelta(0, RdiffDelta.MIN_OUT_BUFFER_LEN - 1, false));
    assertThrows(IllegalArgumentException.class, () -> new RdiffDelta(0, RdiffDelta.MAX_OUT_BUFFER_LEN + 1, false));
  }

  private File write(String name, byte[] data) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), data);
    return file;
  }
}
