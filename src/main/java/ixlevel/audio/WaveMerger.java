/*
 * Concatenates the payloads of two WAV files into a new file behind a freshly written 44-byte PCM
 * header. The constructor opens both readers and requires readable, mergeable headers before it
 * creates the output file. merge writes the header from the first file's fields and the summed
 * payload sizes, copies the first payload and then the second in 2048-byte blocks, and reports
 * progress when a report listener is set. Its finally block closes all three streams, so merge can
 * run once per instance.
 */
package ixlevel.audio;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ixlevel.utils.log.L;

public class WaveMerger {

    public static final int M_WAV_MERGE_BUF_LEN = 2048;

    public interface WaveMergeProgressReport {

        void onMergeProgress(int nPercent);
    }

    private WaveReader mWavReaderA;
    private WaveReader mWavReaderB;
    private byte[] mBuf;
    private DataOutputStream mDataOutputStream;
    private WaveMergeProgressReport mReport;
    /**
     * Sum of both declared payload sizes; it is written as the data size and used as the progress
     * denominator.
     */
    private int mTotalNumOfDataBytes;

    public WaveMerger(String firstPath, String secondPath,
            String saveAudioPath) throws IOException {

        // A reader whose file is missing or whose header read failed returns a null header, which
        // the check below rejects.
        mWavReaderA = new WaveReader(firstPath);
        mWavReaderB = new WaveReader(secondPath);
        L.d(WaveMerger.this,  "wave A " + mWavReaderA.getHeader());
        L.d(WaveMerger.this,  "wave B " + mWavReaderB.getHeader());
        // A missing or unreadable file has no header.
        if (mWavReaderA.getHeader() == null || mWavReaderB.getHeader() == null) {
            // Both readers are closed here because the throw leaves the caller no object to close
            // them through.
            mWavReaderA.close();
            mWavReaderB.close();
            throw new IOException("wave file missing or unreadable");
        }

        mBuf = new byte[M_WAV_MERGE_BUF_LEN];
        // One header cannot describe payloads of two sample layouts.
        if (false == mWavReaderA.getHeader().mergeable(
                mWavReaderB.getHeader())) {
            L.e(WaveMerger.this,  "not mergeable");
            mWavReaderA.close();
            mWavReaderB.close();
            throw new IOException("not mergeable");
        }
        // Any earlier content of the output file is replaced.
        mDataOutputStream = new DataOutputStream(new FileOutputStream(
                saveAudioPath));
    }

    public void merge() throws IOException {

        try {
            // WAV header fields are little-endian.
            mDataOutputStream.writeBytes("RIFF");
            // The 36 bytes of this header after the size field, then both payloads.
            int nTotalChunkSize = 36 + mWavReaderA.getHeader().mSubChunk2Size
                    + mWavReaderB.getHeader().mSubChunk2Size;
            // DataOutputStream writes big-endian, so each multi-byte field is reversed first.
            mDataOutputStream.writeInt(Integer.reverseBytes(nTotalChunkSize));
            mDataOutputStream.writeBytes("WAVE");
            mDataOutputStream.writeBytes("fmt ");
            mDataOutputStream.writeInt(Integer.reverseBytes(16));
            // Format tag 1 (PCM), then the channel count, which is block align over bytes per
            // sample. Rate, byte rate, block align and bits come from the first file.
            mDataOutputStream.writeShort(Short.reverseBytes((short) 1));
            // WaveReader does not keep the channel count; e.g. block align 4 with 16 bits gives 4
            // / 2 = 2 channels.
            mDataOutputStream.writeShort(Short.reverseBytes((short) (mWavReaderA.getHeader().mBlockAlign
                    / (mWavReaderA.getHeader().mBitsPerSample / 8))));
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mSampleRate));
            mDataOutputStream.writeInt(Integer.reverseBytes(mWavReaderA.getHeader().mByteRate));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mBlockAlign));
            mDataOutputStream.writeShort(Short.reverseBytes(mWavReaderA.getHeader().mBitsPerSample));
            mDataOutputStream.writeBytes("data");

            // The declared size comes from the headers, not from the bytes actually copied below.
            mTotalNumOfDataBytes = mWavReaderA.getHeader().mSubChunk2Size
                    + mWavReaderB.getHeader().mSubChunk2Size;
            mDataOutputStream.writeInt(Integer.reverseBytes(mTotalNumOfDataBytes));

            int nLen = 0;
            int nTotalLen = 0;
            // WaveReader's constructor already consumed the header, so reads start at the payload;
            // getPayload returns -1 at end of stream or on a read error, which ends the loop.
            do {
                nLen = mWavReaderA.getPayload(mBuf, 0, M_WAV_MERGE_BUF_LEN);
                if (M_WAV_MERGE_BUF_LEN == nLen) {
                    nTotalLen += M_WAV_MERGE_BUF_LEN;
                    mDataOutputStream.write(mBuf);
                } else if (nLen > 0) {
                    nTotalLen += nLen;
                    mDataOutputStream.write(mBuf, 0, nLen);
                }
                if (mReport != null) {
                    // Example: 2048 of 4096 total bytes copied reports 50.
                    mReport.onMergeProgress((int) ((float) nTotalLen / mTotalNumOfDataBytes * 100));
                }
            } while (-1 != nLen);

            // The second payload is appended directly after the first, with no gap or padding.
            do {
                nLen = mWavReaderB.getPayload(mBuf, 0, M_WAV_MERGE_BUF_LEN);
                if (M_WAV_MERGE_BUF_LEN == nLen) {
                    nTotalLen += M_WAV_MERGE_BUF_LEN;
                    mDataOutputStream.write(mBuf);
                } else if (nLen > 0) {
                    nTotalLen += nLen;
                    mDataOutputStream.write(mBuf, 0, nLen);
                }
                if (mReport != null) {
                    mReport.onMergeProgress((int) ((float) nTotalLen / mTotalNumOfDataBytes * 100));
                }
            } while (-1 != nLen);
        } catch (IOException e) {
            // The exception is printed and then rethrown unchanged, after the finally block closes
            // the streams.
            e.printStackTrace();
            throw e;
        } finally {
            mWavReaderA.close();
            mWavReaderB.close();
            mDataOutputStream.close();
        }
    }
}
