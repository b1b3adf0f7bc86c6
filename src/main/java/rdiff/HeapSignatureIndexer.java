/*
 * Loads a whole signature file into heap memory and answers lookups for matching blocks.
 * loadFromFile parses the header and checks every record against the CRC32 value passed to the
 * constructor. It then counting-sorts the blocks by tag into _sortedArray, with _offsetArray
 * marking where each tag's run ends. searchForBlock depends on those arrays and on the block size
 * and strong-sum settings read from the header, so it can only work after a successful load.
 */
package rdiff;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;

/**
 * signature info could be loaded to heap as whole
 */
@NotThreadSafe
public class HeapSignatureIndexer extends RdiffSignatureIndexer {

    /**
     * Blocks grouped by ascending tag; within one tag they keep file order.
     */
    private BlockSignature[] _sortedArray;
    /**
     * After bucketSort, entry t is the exclusive end of tag t's run, which is also where tag t + 1
     * starts; the last entry holds the total block count.
     */
    private int[] _offsetArray;

    public HeapSignatureIndexer(long crc32Value) {
        super(crc32Value);
    }

    private final void bucketSort(ArrayList<BlockSignature> list) {
        int bucketsSize = 1 << BlockSignature.BUCKET_TAG_BITS;
        // One extra slot lets counts be stored shifted up by one, so the prefix sum turns slot t
        // into the start of tag t.
        _offsetArray = new int[bucketsSize + 1];
        for (BlockSignature bs : list) {
            int tag = bs.tagCode();
            ++_offsetArray[tag + 1];
        }
        for (int i = 1; i < _offsetArray.length; i++) {
            _offsetArray[i] = _offsetArray[i - 1] + _offsetArray[i];
        }
        _sortedArray = new BlockSignature[list.size()];
        for (BlockSignature bs : list) {
            int tag = bs.tagCode();
            // Placing a block bumps its tag's slot, so each slot finishes at its run's end.
            // Example: tags 3, 1, 3 give start 1 for tag 3 and 0 for tag 1; the blocks land in
            // slots 1, 0, 2, and slot 3 ends at 3.
            int count = _offsetArray[tag];
            assert _sortedArray[count] == null : "count " + count + " is overwritten";
            _sortedArray[count] = bs;
            ++_offsetArray[tag];
        }
    }

    @Override
    public void loadFromFile(File inSigFile) throws IOException, RdiffException {
        DataInputStream dis = null;
        try {
            ArrayList<BlockSignature> list = new ArrayList<>(1024);

            int blockCount = 0;
            CRC32 crc32 = new CRC32();
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inSigFile)));

            // The magic number selects the strong-sum algorithm that calcStrongSum later uses; any
            // other value rejects the file.
            int magic = dis.readInt();
            if (magic == RdiffSignatureBuilder.RDIFF_SIG_MAGIC_MD4) {
                _strongSumAlgorithm = RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;
            } else if (magic == RdiffSignatureBuilder.RDIFF_SIG_MAGIC_MD5) {
                _strongSumAlgorithm = RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5;
            } else {
                throw new RdiffException("corrupted magic number " + magic);
            }

            _blockSize = dis.readInt();
            _strongSumLen = dis.readInt();
            // Header ints are fed to the CRC as their big-endian bytes, the same bytes read from
            // the file, so the checksum covers header and records alike.
            crc32.update(Ints.toByteArray(magic));
            crc32.update(Ints.toByteArray(_blockSize));
            crc32.update(Ints.toByteArray(_strongSumLen));

            if (_blockSize < RdiffSignatureBuilder.MIN_BLOCK_SIZE || _strongSumLen < RdiffSignatureBuilder.MIN_RDIFF_MD_LENGTH
                || _strongSumLen > RdiffSignatureBuilder.MAX_RDIFF_MD_LENGTH) {
                throw new RdiffException("corrupted block size: " + _blockSize + " or stong sum len: " + _strongSumLen);
            }

            // Each record is a weak checksum followed by the strong checksum; one buffer is reused
            // for every record.
            byte[] buf = new byte[RdiffSignatureBuilder.RDIFF_ADLER32_BYTES + _strongSumLen];
            int n;
            // A negative result ends the loop at end of file; a short count means a truncated last
            // record.
            while ((n = RdiffUtil.tryReadFully(dis, buf)) >= 0) {
                if (n != buf.length) {
                    throw new RdiffException("corrupted signature file because we want to read " + buf.length + " bytes but only get " + n + " bytes");
                }
                // The weak sum is the record's first four bytes, read big-endian.
                int weakSum = Ints.fromByteArray(buf);
                // Ids are zero-based record positions, which searchForBlock multiplies by the
                // block size.
                list.add(new BlockSignature(blockCount++, weakSum, buf, RdiffSignatureBuilder.RDIFF_ADLER32_BYTES, _strongSumLen));
                crc32.update(buf);
            }

            // 0 blockCount is not allowed
            if (blockCount <= 0) {
                throw new RdiffException("Bad signature file");
            }

            if (_crc32Value != crc32.getValue()) {
                throw new RdiffException("CRC32 checksum is mis-matched. Corrupted signature file");
            }

            // Reached only after the empty check and the CRC match, so a rejected file never
            // reassigns the index arrays.
            bucketSort(list);
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
    }

    /**
     * search specified weak checksum and compute corresponding strong checksum,
     * both checksum matched means the chunk is same
     *
     * @param weakSum weak checksum
     * @param len     chunk length
     * @return position of the chunk, -1 if no same chunk is found
     */
    @Override
    public long searchForBlock(int weakSum, byte[] buff, int off, int len) {
        // Rejects chunks longer than one block with IllegalArgumentException.
        Preconditions.checkArgument(len <= _blockSize, "len " + len + " blockSize " + _blockSize);
        int tag = BlockSignature.tagCode(weakSum);
        // Tag 0 starts at zero; otherwise the previous tag's end is this tag's start, as
        // bucketSort leaves it.
        int start = (tag == 0) ? 0 : _offsetArray[tag - 1];
        int end = _offsetArray[tag];

        byte[] strongSum = null;
        long pos = -1;
        for (int i = start; i < end; ++i) {
            BlockSignature block = _sortedArray[i];
            if (block.getWeakSum() == weakSum) {
                // The strong sum is computed only when a weak sum first matches, then reused for
                // the rest of the run.
                if (strongSum == null) {
                    strongSum = calcStrongSum(buff, off, len);
                }
                if (Arrays.equals(strongSum, block.getStrongSum())) {
                    // Long multiplication keeps large ids times block size from overflowing int;
                    // the result is the byte offset where that block starts.
                    pos = (long) block.getBlockID() * _blockSize;
                    break;
                }
            }
        }
        return pos;
    }

    @Override
    public void unload() {
        // nothing to release, the arrays are left to the garbage collector
    }
}
