/*
 * Feeds RdiffPatch hand-built delta files and checks the patched output against a 10-byte basis.
 * It also checks that a changed header and an unknown command are both rejected.
 */
package rdiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdiffPatchTest {
  @TempDir
  File dir;

  @Test
  void appliesLiteralAndCopyCommands() throws Exception {
    File basis = write("basis", "0123456789".getBytes());
    // Traced against the expected output: a 3-byte literal "abc", a copy of 3 bytes from offset 2
    // ("234"), a literal whose 2-byte length is 1 ("z"), then a copy from 2-byte offset 7 of
    // 4-byte length 2 ("78").
    File delta = write("delta", new byte[] { 0x72, 0x73, 0x02, 0x36,
        RdiffDelta.RS_OP_LITERAL_N1, 3, 'a', 'b', 'c',
        RdiffDelta.RS_OP_COPY_N1_N1, 2, 3,
        RdiffDelta.RS_OP_LITERAL_N2, 0, 1, 'z',
        RdiffDelta.RS_OP_COPY_N2_N4, 0, 7, 0, 0, 0, 2,
        RdiffDelta.RS_OP_END });
    File out = new File(dir, "out");
    new RdiffPatch(false).apply(basis, delta, out);
    assertArrayEquals("abc234z78".getBytes(), Files.readAllBytes(out.toPath()));
  }

  @Test
  void rejectsBadMagicAndUnknownCommand() throws Exception {
    File basis = write("basis", "0123456789".getBytes());
    // Same as a valid delta except for the third header byte.
    File badMagic = write("badMagic", new byte[] { 0x72, 0x73, 0x01, 0x36, RdiffDelta.RS_OP_END });
    File badCommand = write("badCommand", new byte[] { 0x72, 0x73, 0x02, 0x36, 0x01, RdiffDelta.RS_OP_END });
    File out = new File(dir, "out");
    assertThrows(RdiffException.class, () -> new RdiffPatch(false).apply(basis, badMagic, out));
    assertThrows(RdiffException.class, () -> new RdiffPatch(false).apply(basis, badCommand, out));
  }

  private File write(String name, byte[] data) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), data);
    return file;
  }
}
