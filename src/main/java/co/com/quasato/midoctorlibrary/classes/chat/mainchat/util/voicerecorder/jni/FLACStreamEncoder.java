/*
 * The constructor writes the stream header with a placeholder STREAMINFO. write() turns raw bytes
 * into per-channel int samples and emits a frame each time BLOCK_SIZE samples are buffered.
 * release() writes the short last frame, then seeks back to rewrite STREAMINFO with the final
 * counts and digest. Frame bits go through one shared BitWriter that is reset for every frame, and
 * CRC tables built once in the static block protect each header and frame. Once an I/O error
 * closes the file, write() returns -1 and the other methods return without doing anything.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder.jni;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes captured PCM (16-bit signed little-endian or 8-bit unsigned, interleaved when stereo) to
 * a FLAC file: the "fLaC" marker, a STREAMINFO block, then one frame per block of samples, each
 * channel coded as a CONSTANT, FIXED-predictor (Rice-coded residual) or VERBATIM subframe,
 * whichever is smallest. release() completes the STREAMINFO (sample count, frame sizes, MD5).
 * Also keeps the peak and mean amplitude of the last written block, normalised to 0..1.
 *
 * All public methods are synchronized: the recorder thread writes while the UI thread may read
 * the amplitudes.
 */
public class FLACStreamEncoder {

    /** Samples per channel in every frame but the last. */
    private static final int BLOCK_SIZE = 4096;
    private static final int MAX_FIXED_ORDER = 4;
    private static final int MAX_PARTITION_ORDER = 8;
    /** Rice parameters 0..14 (15 is the escape code, not used). */
    private static final int MAX_RICE_PARAM = 14;
    /**
     * Byte position of the STREAMINFO body: the 4-byte marker plus the 4-byte metadata block
     * header.
     */
    private static final int STREAMINFO_OFFSET = 8;

    private static final int[] CRC8_TABLE = new int[256];
    private static final int[] CRC16_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c8 = i;
            int c16 = i << 8;
            for (int b = 0; b < 8; b++) {
                // MSB-first bitwise CRC step, with polynomial 0x07 for CRC-8 and 0x8005 for
                // CRC-16; each table entry is the CRC of one byte value.
                c8 = (c8 & 0x80) != 0 ? ((c8 << 1) ^ 0x07) & 0xFF : (c8 << 1) & 0xFF;
                c16 = (c16 & 0x8000) != 0 ? ((c16 << 1) ^ 0x8005) & 0xFFFF : (c16 << 1) & 0xFFFF;
            }
            CRC8_TABLE[i] = c8;
            CRC16_TABLE[i] = c16;
        }
    }

    private final int mSampleRate;
    private final int mChannels;
    private final int mBitsPerSample;
    /**
     * Bytes in one sample frame across all channels, for example 4 for 16-bit stereo and 1 for
     * 8-bit mono.
     */
    private final int mBytesPerFrame;
    private final int mRateCode;

    private RandomAccessFile mFile;
    private MessageDigest mMd5;

    /** Samples of the block being filled, one array per channel. */
    private final int[][] mBlock;
    /**
     * Samples per channel waiting in mBlock; always below BLOCK_SIZE between calls.
     */
    private int mFill;
    /** Bytes of an incomplete sample frame left over from the last write. */
    private final byte[] mCarry;
    private int mCarryLength;

    private long mFrameNumber;
    private long mTotalSamples;
    /**
     * Starts at Integer.MAX_VALUE so the first frame sets it.
     */
    private int mMinFrameSize = Integer.MAX_VALUE;
    private int mMaxFrameSize;

    private float mMaxAmplitude;
    private float mAverageAmplitude;

    // Work buffers, reused for every subframe.
    private final int[][] mResiduals = new int[MAX_FIXED_ORDER + 1][BLOCK_SIZE];
    private final BitWriter mWriter = new BitWriter();

    public FLACStreamEncoder(String outfile, int sampleRate, int channels, int bitsPerSample) {
        if (outfile == null || outfile.isEmpty()) {
            throw new IllegalArgumentException("No output file given");
        }
        if (sampleRate <= 0 || sampleRate > 655350) {
            throw new IllegalArgumentException("Unsupported sample rate: " + sampleRate);
        }
        if (channels < 1 || channels > 2) {
            throw new IllegalArgumentException("Unsupported channel count: " + channels);
        }
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            throw new IllegalArgumentException("Unsupported bits per sample: " + bitsPerSample);
        }
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
        mBytesPerFrame = (bitsPerSample / 8) * channels;
        mRateCode = rateCode(sampleRate);
        mBlock = new int[channels][BLOCK_SIZE];
        mCarry = new byte[mBytesPerFrame];

        try {
            mMd5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, release() writes 16 zero bytes in place of the digest.
            mMd5 = null;
        }
        try {
            mFile = new RandomAccessFile(outfile, "rw");
            // Truncates an existing file so no old bytes trail the new stream.
            mFile.setLength(0);
            mFile.write(new byte[]{'f', 'L', 'a', 'C'});
            // Last-metadata-block flag set, type 0 (STREAMINFO), length 34.
            mFile.write(new byte[]{(byte) 0x80, 0, 0, 34});
            // Placeholder with zero sizes and counts, overwritten in place by release().
            mFile.write(streamInfo(new byte[16]));
        } catch (IOException e) {
            closeQuietly();
            // The file is closed before throwing, so a failed constructor leaves no open handle.
            throw new IllegalArgumentException("Unable to open " + outfile + ": " + e.getMessage());
        }
    }

    /**
     * Encodes the first {@code bytes} bytes of {@code buf} (read from index 0, the position is not
     * used). Returns the number of bytes taken, which is {@code bytes} unless the stream failed.
     */
    public synchronized int write(ByteBuffer buf, int bytes) {
        if (mFile == null || buf == null || bytes < 0 || bytes > buf.capacity()) {
            return -1;
        }
        // Carried bytes go first, so a sample frame split between two calls is rebuilt intact.
        byte[] data = new byte[mCarryLength + bytes];
        System.arraycopy(mCarry, 0, data, 0, mCarryLength);
        for (int i = 0; i < bytes; i++) {
            data[mCarryLength + i] = buf.get(i);
        }
        // Example: with 16-bit stereo, 2 carried bytes plus 7 new ones make 9; 8 are decoded and 1
        // is carried to the next call.
        int whole = data.length - data.length % mBytesPerFrame;
        mCarryLength = data.length - whole;
        System.arraycopy(data, whole, mCarry, 0, mCarryLength);

        int bytesPerSample = mBitsPerSample / 8;
        float fullScale = mBitsPerSample == 16 ? 32768f : 128f;
        int peak = 0;
        long sum = 0;
        int count = 0;
        try {
            for (int pos = 0; pos < whole; pos += mBytesPerFrame) {
                for (int c = 0; c < mChannels; c++) {
                    int off = pos + c * bytesPerSample;
                    int sample;
                    if (mBitsPerSample == 16) {
                        // The high byte keeps its sign through the shift and the low byte is
                        // masked: 0x34 0x12 gives 0x1234, and 0xFF 0xFF gives -1.
                        sample = (data[off + 1] << 8) | (data[off] & 0xFF);
                    } else {
                        // Centres unsigned 8-bit samples: 0x80 becomes 0, 0x00 becomes -128, and
                        // 0xFF becomes 127.
                        sample = (data[off] & 0xFF) - 128;
                        // MD5 is taken over the signed samples.
                        data[off] = (byte) sample;
                    }
                    mBlock[c][mFill] = sample;
                    // The level is measured over the samples of this call, not over the buffered
                    // block.
                    int abs = Math.abs(sample);
                    if (abs > peak) {
                        peak = abs;
                    }
                    sum += abs;
                    count++;
                }
                mFill++;
                if (mFill == BLOCK_SIZE) {
                    // A frame is written as soon as the block fills, so one call may emit several
                    // frames.
                    writeFrame(mFill);
                    mFill = 0;
                }
            }
        } catch (IOException e) {
            // After this, mFile is null and every later call returns -1 or does nothing.
            closeQuietly();
            return -1;
        }
        // Only whole sample frames are hashed, in the order they were encoded; carried bytes are
        // hashed by the call that completes them.
        if (mMd5 != null) {
            mMd5.update(data, 0, whole);
        }
        if (count > 0) {
            // Example for 16 bits: a peak of 16384 gives 0.5, and -32768 gives 32768/32768, which
            // the min caps at 1. A call too short for one sample frame leaves both values
            // unchanged.
            mMaxAmplitude = Math.min(1f, peak / fullScale);
            mAverageAmplitude = Math.min(1f, (sum / (float) count) / fullScale);
        }
        return bytes;
    }

    /**
     * Pushes the frames written so far to the storage device. Samples short of a whole block stay
     * buffered, so that every frame but the last keeps the stream's fixed block size; they go out
     * with the next block or at release().
     */
    public synchronized void flush() {
        if (mFile == null) {
            return;
        }
        try {
            // Forces bytes already handed to the file onto the device; buffered samples are not
            // written here.
            mFile.getFD().sync();
        } catch (IOException e) {
            // Nothing to do: the frames stay in the file and release() writes the rest.
        }
    }

    /**
     * Writes the last (possibly short) frame, completes the STREAMINFO block and closes the file.
     */
    public synchronized void release() {
        if (mFile == null) {
            return;
        }
        try {
            // The last frame may hold fewer than BLOCK_SIZE samples; its 16-bit size field carries
            // the real count.
            if (mFill > 0) {
                writeFrame(mFill);
                mFill = 0;
            }
            // digest() ends the hash, which is safe because the file is closed right after and
            // later calls return early.
            byte[] md5 = mMd5 != null ? mMd5.digest() : new byte[16];
            mFile.seek(STREAMINFO_OFFSET);
            mFile.write(streamInfo(md5));
        } catch (IOException e) {
            // The frames already written stay readable; only the summary may be incomplete.
        } finally {
            closeQuietly();
        }
    }

    /** Peak of the last written block, 0..1. */
    public synchronized float getMaxAmplitude() {
        return mMaxAmplitude;
    }

    /** Mean absolute level of the last written block, 0..1. */
    public synchronized float getAverageAmplitude() {
        return mAverageAmplitude;
    }

    private void closeQuietly() {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                // Already closed or gone.
            }
            mFile = null;
        }
    }

    private byte[] streamInfo(byte[] md5) {
        BitWriter w = new BitWriter();
        // Minimum and maximum block size are both BLOCK_SIZE; only the last frame is shorter.
        w.write(BLOCK_SIZE, 16);
        w.write(BLOCK_SIZE, 16);
        // Integer.MAX_VALUE does not fit in 24 bits, so 0 is written while no frame exists.
        w.write(mMaxFrameSize == 0 ? 0 : mMinFrameSize, 24);
        w.write(mMaxFrameSize, 24);
        w.write(mSampleRate, 20);
        w.write(mChannels - 1, 3);
        w.write(mBitsPerSample - 1, 5);
        // Total samples per channel form a 36-bit field: the high 4 bits, then the low 32.
        w.write((mTotalSamples >>> 32) & 0xF, 4);
        w.write(mTotalSamples & 0xFFFFFFFFL, 32);
        for (byte b : md5) {
            w.write(b & 0xFF, 8);
        }
        return w.toByteArray();
    }

    private void writeFrame(int n) throws IOException {
        BitWriter w = mWriter;
        w.reset();
        // Frame header: sync code, reserved bit, fixed-blocksize strategy.
        w.write(0x3FFE, 14);
        w.write(0, 1);
        w.write(0, 1);
        // Block size as a 16-bit value (n - 1) after the frame number.
        w.write(7, 4);
        w.write(mRateCode, 4);
        // Independent channels.
        w.write(mChannels - 1, 4);
        // Sample size code: 4 for 16 bits and 1 for 8 bits.
        w.write(mBitsPerSample == 16 ? 4 : 1, 3);
        w.write(0, 1);
        writeUtf8(w, mFrameNumber);
        w.write(n - 1, 16);
        // Codes 12 to 14 append the rate after the block size, in kHz, Hz or tens of Hz.
        if (mRateCode == 12) {
            w.write(mSampleRate / 1000, 8);
        } else if (mRateCode == 13) {
            w.write(mSampleRate, 16);
        } else if (mRateCode == 14) {
            w.write(mSampleRate / 10, 16);
        }
        // The header fields add up to whole bytes here, so length() covers exactly the header the
        // CRC-8 protects.
        w.write(crc8(w.buffer(), w.length()), 8);

        for (int c = 0; c < mChannels; c++) {
            writeSubframe(w, mBlock[c], n);
        }
        // Subframes may end on any bit. Padding comes before the CRC-16, which covers every frame
        // byte from the sync code on.
        w.alignToByte();
        w.write(crc16(w.buffer(), w.length()), 16);

        mFile.write(w.buffer(), 0, w.length());
        // Sizes include the header and both CRCs, as STREAMINFO records them.
        mMinFrameSize = Math.min(mMinFrameSize, w.length());
        mMaxFrameSize = Math.max(mMaxFrameSize, w.length());
        mFrameNumber++;
        mTotalSamples += n;
    }

    private void writeSubframe(BitWriter w, int[] s, int n) {
        int bps = mBitsPerSample;
        boolean constant = true;
        // If every sample equals the first, the block is coded as CONSTANT: an 8-bit header plus
        // one sample.
        for (int i = 1; i < n && constant; i++) {
            constant = s[i] == s[0];
        }
        if (constant) {
            w.write(0, 8);
            // The mask keeps the two's complement value in bps bits; for example, -1 at 8 bits is
            // written as 0xFF.
            w.write(s[0] & ((1 << bps) - 1), bps);
            return;
        }

        // The VERBATIM cost is the baseline that a FIXED order must undercut. Both share the 8-bit
        // subframe header, so it is left out of both counts.
        long bestBits = (long) n * bps;
        int bestOrder = -1;
        int bestPartitionOrder = 0;
        // The order < n test matters for a short last frame; for example, n = 3 tries only orders
        // 0 to 2.
        for (int order = 0; order <= MAX_FIXED_ORDER && order < n; order++) {
            int[] r = mResiduals[order];
            for (int i = order; i < n; i++) {
                r[i] = fixedResidual(s, i, order);
            }
            for (int p = 0; p <= MAX_PARTITION_ORDER; p++) {
                // Partitions must split n evenly, and the first one, which loses the warm-up
                // samples, must keep at least one value. n = 4096 allows p = 0..8, while n = 1000
                // stops at p = 3 because 1000 is not a multiple of 16.
                if (n % (1 << p) != 0 || (n >> p) <= order) {
                    break;
                }
                // Warm-up samples at bps bits each, 2 bits of coding method, 4 bits of partition
                // order, then the Rice-coded partitions.
                long bits = (long) order * bps + 6 + riceBits(r, n, order, p, null);
                if (bits < bestBits) {
                    bestBits = bits;
                    bestOrder = order;
                    bestPartitionOrder = p;
                }
            }
        }

        if (bestOrder < 0) {
            // VERBATIM
            w.write(1 << 1, 8);
            int mask = (1 << bps) - 1;
            for (int i = 0; i < n; i++) {
                w.write(s[i] & mask, bps);
            }
            return;
        }

        // FIXED, order in the low 3 bits of the type.
        w.write((8 | bestOrder) << 1, 8);
        int mask = (1 << bps) - 1;
        for (int i = 0; i < bestOrder; i++) {
            w.write(s[i] & mask, bps);
        }
        int[] r = mResiduals[bestOrder];
        int partitions = 1 << bestPartitionOrder;
        int[] params = new int[partitions];
        // A second pass with the same order and partition order fills in the per-partition
        // parameters.
        riceBits(r, n, bestOrder, bestPartitionOrder, params);
        // Residual coding method 0 (4-bit Rice parameters), then the partition order.
        w.write(0, 2);
        w.write(bestPartitionOrder, 4);
        int size = n >> bestPartitionOrder;
        // Residuals start after the warm-up samples, so the first partition holds size minus order
        // values.
        int i = bestOrder;
        for (int part = 0; part < partitions; part++) {
            int k = params[part];
            w.write(k, 4);
            int end = (part + 1) * size;
            for (; i < end; i++) {
                // Zigzag fold of a signed residual to unsigned: 0→0, -1→1, 1→2, -2→3.
                int u = (r[i] << 1) ^ (r[i] >> 31);
                // The quotient goes out in unary, then the k low bits as the remainder.
                w.writeUnary(u >>> k);
                if (k > 0) {
                    w.write(u & ((1 << k) - 1), k);
                }
            }
        }
    }

    /**
     * Order-th difference of the samples, which is the fixed predictor's error; needs i >= order.
     * Example: order 2 on 1, 3, 6 at i = 2 gives 6 - 6 + 1 = 1.
     */
    private static int fixedResidual(int[] s, int i, int order) {
        switch (order) {
            case 0:
                return s[i];
            case 1:
                return s[i] - s[i - 1];
            case 2:
                return s[i] - 2 * s[i - 1] + s[i - 2];
            case 3:
                return s[i] - 3 * s[i - 1] + 3 * s[i - 2] - s[i - 3];
            default:
                return s[i] - 4 * s[i - 1] + 6 * s[i - 2] - 4 * s[i - 3] + s[i - 4];
        }
    }

    /**
     * Bits of the residual partitions (parameters included) for partition order p; fills params
     * with the chosen Rice parameter of each partition when it is not null.
     */
    private static long riceBits(int[] r, int n, int order, int p, int[] params) {
        int partitions = 1 << p;
        int size = n >> p;
        long total = 0;
        int i = order;
        for (int part = 0; part < partitions; part++) {
            int end = (part + 1) * size;
            int count = end - i;
            long sum = 0;
            for (; i < end; i++) {
                // Sums the zigzag values of one partition, the same fold that writeSubframe uses.
                sum += (r[i] << 1) ^ (r[i] >> 31);
            }
            int bestK = 0;
            long best = Long.MAX_VALUE;
            for (int k = 0; k <= MAX_RICE_PARAM; k++) {
                // Each value costs a stop bit plus k remainder bits, plus its unary quotient.
                // Because sum >> k is never below the sum of each u >> k, the estimate is an upper
                // bound. Example: 4096 values summing to 40960 cost 22528 bits at k = 2, 21504 at
                // k = 3 and 23040 at k = 4, so k = 3 wins.
                long bits = (long) count * (k + 1) + (sum >> k);
                if (bits < best) {
                    best = bits;
                    bestK = k;
                }
            }
            if (params != null) {
                params[part] = bestK;
            }
            // The extra 4 bits hold the partition's Rice parameter.
            total += 4 + best;
        }
        return total;
    }

    private static void writeUtf8(BitWriter w, long v) {
        if (v < 0x80) {
            w.write(v, 8);
            return;
        }
        int continuation = 1;
        // Each continuation byte adds 5 payload bits, so c continuation bytes hold 5c + 6 bits.
        // Example: 200 needs one, giving the bytes 0xC3 0x88.
        while (continuation < 6 && v >= (1L << (5 * continuation + 6))) {
            continuation++;
        }
        int leadOnes = continuation + 1;
        int leadBits = 7 - leadOnes;
        // A lead byte with leadOnes high one-bits, which tells the reader how many bytes follow.
        int lead = (0xFF << (8 - leadOnes)) & 0xFF;
        w.write(lead | (int) ((v >>> (6 * continuation)) & ((1 << leadBits) - 1)), 8);
        for (int c = continuation - 1; c >= 0; c--) {
            w.write(0x80 | (int) ((v >>> (6 * c)) & 0x3F), 8);
        }
    }

    private static int rateCode(int rate) {
        switch (rate) {
            case 88200: return 1;
            case 176400: return 2;
            case 192000: return 3;
            case 8000: return 4;
            case 16000: return 5;
            case 22050: return 6;
            case 24000: return 7;
            case 32000: return 8;
            case 44100: return 9;
            case 48000: return 10;
            case 96000: return 11;
            default:
                // Examples: 12000 gives 12, 11025 gives 13, and 441000 gives 14. The constructor's
                // 655350 limit keeps every rate codable.
                if (rate % 1000 == 0 && rate / 1000 <= 255) {
                    return 12;
                } else if (rate <= 65535) {
                    return 13;
                } else if (rate % 10 == 0 && rate / 10 <= 65535) {
                    return 14;
                }
                // Taken from STREAMINFO.
                return 0;
        }
    }

    private static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc = CRC8_TABLE[(crc ^ data[i]) & 0xFF];
        }
        return crc;
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // Table-driven CRC-16 step over the top byte of the running value.
            crc = ((crc << 8) & 0xFFFF) ^ CRC16_TABLE[((crc >> 8) ^ data[i]) & 0xFF];
        }
        return crc;
    }

    /** MSB-first bit writer into a growing byte array. */
    private static class BitWriter {
        /**
         * Starts at 16384 bytes and doubles when full, so a frame of any size fits.
         */
        private byte[] mBuffer = new byte[16384];
        private int mLength;
        /**
         * Holds fewer than 8 pending bits between calls, so adding up to 32 more stays within the
         * long.
         */
        private long mAcc;
        private int mAccBits;

        void reset() {
            mLength = 0;
            mAcc = 0;
            mAccBits = 0;
        }

        /** Writes the low {@code bits} bits of value, bits at most 32. */
        void write(long value, int bits) {
            if (bits == 0) {
                return;
            }
            mAcc = (mAcc << bits) | (value & ((1L << bits) - 1));
            mAccBits += bits;
            while (mAccBits >= 8) {
                mAccBits -= 8;
                // Emits the oldest complete byte first, which keeps the output MSB-first.
                put((int) (mAcc >>> mAccBits));
            }
            mAcc &= (1L << mAccBits) - 1;
        }

        /** q zero bits then a one bit. */
        void writeUnary(int q) {
            while (q >= 32) {
                write(0, 32);
                q -= 32;
            }
            // write takes at most 32 bits, so long runs of zeros go out 32 at a time. The last
            // call puts q zeros and then a one; for example, q = 3 writes 0001.
            write(1, q + 1);
        }

        void alignToByte() {
            if (mAccBits > 0) {
                // Pads with zero bits up to the next byte boundary.
                write(0, 8 - mAccBits);
            }
        }

        byte[] buffer() {
            // The array is usually longer than the data, so only the first length() bytes are
            // valid.
            return mBuffer;
        }

        /** Whole bytes written. */
        int length() {
            return mLength;
        }

        byte[] toByteArray() {
            byte[] out = new byte[mLength];
            System.arraycopy(mBuffer, 0, out, 0, mLength);
            return out;
        }

        private void put(int b) {
            if (mLength == mBuffer.length) {
                byte[] bigger = new byte[mBuffer.length * 2];
                System.arraycopy(mBuffer, 0, bigger, 0, mLength);
                mBuffer = bigger;
            }
            mBuffer[mLength++] = (byte) b;
        }
    }
}
