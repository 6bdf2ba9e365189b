package ixlevel.audio;

/**
 * Fields of a plain 44-byte PCM WAV header, as WaveReader reads them.
 */
public class WaveHeader {

    public int mChunkSize;
    public int mSampleRate;
    public int mByteRate;
    public short mBlockAlign;
    public short mBitsPerSample;
    public int mSubChunk2Size;
    public int mPayloadLength;

    /**
     * Two payloads can be joined under one header when their sample layout is the same.
     */
    public boolean mergeable(WaveHeader other) {
        return other != null
                && mSampleRate == other.mSampleRate
                && mByteRate == other.mByteRate
                && mBlockAlign == other.mBlockAlign
                && mBitsPerSample == other.mBitsPerSample;
    }

    @Override
    public String toString() {
        return "WaveHeader{chunkSize=" + mChunkSize + ", sampleRate=" + mSampleRate
                + ", byteRate=" + mByteRate + ", blockAlign=" + mBlockAlign
                + ", bitsPerSample=" + mBitsPerSample + ", subChunk2Size=" + mSubChunk2Size
                + ", payloadLength=" + mPayloadLength + "}";
    }
}
