package rdiff;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example: signs a basis file, builds the delta of a new file against it and patches the basis
 * with it. Arguments: basis file, new file, where to write the patched file.
 */
public final class RdiffExample {
  /**
   * Expects three arguments and does not check them; a missing one throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    File basis = new File(args[0]);
    File newFile = new File(args[1]);
    File out = new File(args[2]);
    // The signature and delta are scratch files; only the patched output is kept.
    File sig = File.createTempFile("rdiff", ".sig");
    File delta = File.createTempFile("rdiff", ".delta");
    try {
      long crc = new RdiffSignatureBuilder().build(basis, sig);
      // Passing the returned CRC ties the delta to this exact signature file.
      new RdiffDelta(crc).build(sig, newFile, delta);
      new RdiffPatch(false).apply(basis, delta, out);
      boolean same = Arrays.equals(Files.readAllBytes(newFile.toPath()), Files.readAllBytes(out.toPath()));
      System.out.println("signature CRC32: " + Long.toHexString(crc));
      System.out.println("signature size:  " + sig.length() + " bytes");
      System.out.println("delta size:      " + delta.length() + " bytes (new file: " + newFile.length() + " bytes)");
      System.out.println("patched file " + out + (same ? " is" : " is NOT") + " byte for byte the new file");
    } finally {
      sig.delete();
      delta.delete();
    }
  }
}
