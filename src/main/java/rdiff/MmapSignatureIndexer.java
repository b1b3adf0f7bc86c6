/*
 * Builds the same tag-bucketed block index as the heap indexer, but inside a memory-mapped
 * temporary file instead of Java arrays. The mapping starts with 65,537 ints, used first as
 * per-tag counts and then as run boundaries. Fixed-size records of block id, weak sum and strong
 * sum follow. loadFromFile needs firstPass before secondPass: the first validates the header and
 * CRC, sizes and maps the file, and counts tags; the second rereads the records and writes each
 * into its tag's slot. searchForBlock then scans one tag's run, and unload deletes the temporary
 * file.
 */
package rdiff;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;

/**
 * signature indexer writes all the signature info to the memory mapped
 * buffer, it's 2 pass processing, 1st pass is to locate block's position
 * according to tag code of block's weak check sum. Here, buffer locates
 * block's weak sum and so block id, you can search memory region
 * to know which block matches with current weak checksum
 */
@NotThreadSafe
public class MmapSignatureIndexer extends RdiffSignatureIndexer {
    /**
     * One slot per possible tag plus one, for the counts stored shifted up by one.
     */
    private final static int PREFIX_SUM_COUNT = (1 << BlockSignature.BUCKET_TAG_BITS) + 1;
    /**
     * The mapped size is rounded up to a multiple of this many bytes.
     */
    private final static long MMAP_SIZE_ALIGNMENT = 4 * 1024;

    private File _tempFile;
    private MappedByteBuffer _mappedBuffer;

    public MmapSignatureIndexer(long crc32Value) {
        super(crc32Value);
    }

    // calculate block count in the file
    private long calcNumOfBlocks(long fileLen) {
        // Treats the file as the fixed header followed by whole records; integer division leaves
        // any trailing partial record uncounted.
        long blockBytes = RdiffSignatureBuilder.RDIFF_ADLER32_BYTES + _strongSumLen;
        return (fileLen - RdiffSignatureBuilder.SIG_FILE_HEADER_LENGTH) / blockBytes;
    }

    private int getMMapBlockOffset() {
        // Bytes taken by the tag table ahead of the first record: 4 × 65,537 = 262,148.
        return 4 * PREFIX_SUM_COUNT;
    }

    private int getMMapBlockStride() {
        // Block id int, weak sum int, then the strong sum; an 8-byte strong sum gives a 16-byte
        // stride.
        return 2 * 4 + _strongSumLen;
    }

    // create temporarily file and create memory map
    private void initMapMemory(long mmapSize) throws IOException {
        _tempFile = File.createTempFile("RdiffSignature", ".tmp");

        RandomAccessFile tempRAF = null;
        FileChannel tempFC = null;
        try {
            tempRAF = new RandomAccessFile(_tempFile, "rw");
            tempFC = tempRAF.getChannel();
            // A mapping stays valid after its channel and file are closed below, so only the
            // buffer and the file path are kept.
            _mappedBuffer = tempFC.map(FileChannel.MapMode.READ_WRITE, 0, mmapSize);
        } finally {
            if (tempRAF != null) tempRAF.close();
            if (tempFC != null) tempFC.close();
        }
    }

    // clear mmap bucket memory
    private void zeroBucketMemory() {
        int bucketSize = getMMapBlockOffset();
        // The table region must start at zero, because firstPass only ever increments counts.
        _mappedBuffer.position(0);
        // reuse one zero buffer for multiple put operations
        byte[] clearBuf = new byte[4 * 1024];
        int len = clearBuf.length;
        for (int i = 0; i < bucketSize; i += len) {
            // Clips the last write: 262,148 bytes take 64 full chunks and then 4 bytes.
            len = Math.min(clearBuf.length, bucketSize - i);
            _mappedBuffer.put(clearBuf, 0, len);
        }
    }

    // statistics number of weak checksum's popularity with specified tag code
    private void firstPass(File signatureFile) throws IOException, RdiffException {
        DataInputStream dis = null;
        try {
            CRC32 crc32 = new CRC32();
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(signatureFile)));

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
            crc32.update(Ints.toByteArray(magic));
            crc32.update(Ints.toByteArray(_blockSize));
            crc32.update(Ints.toByteArray(_strongSumLen));

            if (_blockSize < RdiffSignatureBuilder.MIN_BLOCK_SIZE || _strongSumLen < RdiffSignatureBuilder.MIN_RDIFF_MD_LENGTH
                || _strongSumLen > RdiffSignatureBuilder.MAX_RDIFF_MD_LENGTH) {
                throw new RdiffException("corrupted block size: " + _blockSize + " or stong sum len: " + _strongSumLen);
            }

            long numBlocks = calcNumOfBlocks(signatureFile.length());
            int blockOffset = getMMapBlockOffset();
            int blockStride = getMMapBlockStride();

            // Example: 1,000 blocks with an 8-byte strong sum give 262,148 + 16,000 = 278,148,
            // which rounds up to 278,528.
            long mmapSize = blockOffset + numBlocks * blockStride;

            // round up to the alignment
            mmapSize = (mmapSize + MMAP_SIZE_ALIGNMENT - 1) & ~(MMAP_SIZE_ALIGNMENT - 1);

            // Mapping waits until the header is validated, since _strongSumLen sets the record
            // stride.
            initMapMemory(mmapSize);
            zeroBucketMemory();

            byte[] buf = new byte[RdiffSignatureBuilder.RDIFF_ADLER32_BYTES + _strongSumLen];
            int n;
            while ((n = RdiffUtil.tryReadFully(dis, buf)) >= 0) {
                if (n != buf.length) {
                    throw new RdiffException("corrupted signature file because we want to read " + buf.length + " bytes but only get " + n + " bytes");
                }
                int weakSum = Ints.fromByteArray(buf);

                // increase the value of the position of the prefix count of the tag code
                final int index = BlockSignature.tagCode(weakSum) + 1;
                // Counts live one slot up, at tag + 1, so the prefix sum below yields each tag's
                // start.
                int count = _mappedBuffer.getInt(index * 4);
                _mappedBuffer.putInt(index * 4, ++count);

                crc32.update(buf);
            }

            // The CRC covers the header ints and every record, in the order they were read.
            if (_crc32Value != crc32.getValue()) {
                throw new RdiffException("CRC32 checksum mis-matched. Corrupted signature file");
            }

            // calc the starting position and the end position of the block with specified tag code
            for (int i = 1; i < PREFIX_SUM_COUNT; ++i) {
                // After this loop, slot i holds how many blocks have a tag below i, which is where
                // tag i's run starts. The write is skipped when prev is zero, since the value
                // would not change.
                int prev = _mappedBuffer.getInt((i - 1) * 4);
                int cur = _mappedBuffer.getInt(i * 4);
                int sum = prev + cur;
                if (cur != sum) {
                    _mappedBuffer.putInt(i * 4, sum);
                }
            }
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
    }

    // insert block id into corresponding tag region
    private void secondPass(File signatureFile) throws IOException, RdiffException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(signatureFile));
            // Skips the header that firstPass already parsed; the fields it set are reused here.
            is.skip(RdiffSignatureBuilder.SIG_FILE_HEADER_LENGTH);

            int blockOffset = getMMapBlockOffset();
            int blockStride = getMMapBlockStride();

            // Ids number the records in file order, matching the heap indexer's numbering.
            int blockID = 0;
            byte[] buf = new byte[RdiffSignatureBuilder.RDIFF_ADLER32_BYTES + _strongSumLen];
            int n;
            while ((n = RdiffUtil.tryReadFully(is, buf)) >= 0) {
                if (n != buf.length) {
                    throw new RdiffException("corrupted signature file because we want to read " + buf.length + " bytes but only get " + n + " bytes");
                }

                int weakSum = Ints.fromByteArray(buf);
                int index = BlockSignature.tagCode(weakSum);

                // each time, simple retrieve the position and update to next
                int count = _mappedBuffer.getInt(index * 4);
                _mappedBuffer.putInt(index * 4, count + 1);

                _mappedBuffer.position(blockOffset + count * blockStride);
                _mappedBuffer.putInt(blockID++);
                // The id followed by the full record buffer (weak sum plus strong sum) fills
                // exactly one stride.
                _mappedBuffer.put(buf, 0, buf.length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public void loadFromFile(File inSigFile) throws IOException, RdiffException {
        // first pass, scan tag code
        firstPass(inSigFile);

        // second pass, insert block id according to tag code
        secondPass(inSigFile);
    }

    @Override
    public long searchForBlock(int weakSum, byte[] buff, int off, int len) {
        Preconditions.checkArgument(len <= _blockSize, "len " + len + " blockSize " + _blockSize);
        int tag = BlockSignature.tagCode(weakSum);
        assert tag >= 0 : " tag is " + tag;
        // Run bounds are read as in the heap indexer: the previous slot gives the start and this
        // tag's slot gives the end.
        int start = (tag == 0) ? 0 : _mappedBuffer.getInt((tag - 1) * 4);
        int end = _mappedBuffer.getInt(tag * 4);

        byte[] strongSum = null;
        long pos = -1;

        int blockOffset = getMMapBlockOffset();
        int blockStride = getMMapBlockStride();

        // Reused for every candidate within this call.
        byte[] searchBuf = new byte[_strongSumLen];
        for (int i = start; i < end; ++i) {
            // get block id and weak sum
            _mappedBuffer.position(blockOffset + i * blockStride);
            int blockID = _mappedBuffer.getInt();
            int blockWeakSum = _mappedBuffer.getInt();

            // The strong-sum bytes are read only on a weak match, continuing right after the weak
            // sum.
            if (blockWeakSum == weakSum) {
                if (strongSum == null) {
                    // Computed at most once per call, and only on the first weak match.
                    strongSum = calcStrongSum(buff, off, len);
                }
                // get current matching strong checksum
                _mappedBuffer.get(searchBuf, 0, searchBuf.length);
                // compare strong checksum
                if (Arrays.equals(strongSum, searchBuf)) {
                    // Long arithmetic keeps large block offsets from overflowing int.
                    pos = (long) blockID * _blockSize;
                    break;
                }
            }
        }
        return pos;
    }

    @Override
    public void unload() {
        // The file exists only once initMapMemory has run; before that the field is null.
        if (_tempFile != null) {
            _tempFile.delete();
        }
    }
}
