/*
 * Streams converted PCM chunks into a file laid out as a 44-byte WAV header followed by the sample
 * data, and counts the payload bytes as it goes. The header is written at construction with its
 * size fields set to zero, and finish seeks back to patch them before closing the file, so finish
 * must be the last call. A format change truncates the file and rewrites the header, which
 * discards everything written so far. The channel count is fixed at construction and may differ
 * from the format's own count.
 */
package ixlevel.audio.processing.processors;

import java.io.IOException;
import java.io.RandomAccessFile;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

/**
 * Write a .wav file
 */
public class WavWriteProcessor implements AudioProcessor {
    private byte[] audioSampleBytes;
    /**
     * Payload bytes written since the last header. It is used to patch the size fields and to
     * compute the duration.
     */
    private int dataSubchunkSize;

    private AudioMediaFormat audioOutputMediaFormat;
    /**
     * Set by the three-argument constructor and used only in the header and the duration, never by
     * the converter.
     */
    private final short numberOfChannels;
    private AudioFloatConverter converter;
    private final RandomAccessFile randomAccessWriter;

    public WavWriteProcessor(String pOutputFileName, AudioMediaFormat pAudioOutputMediaFormat) throws IOException {
        this(pOutputFileName, pAudioOutputMediaFormat, pAudioOutputMediaFormat.numberOfChannels);
    }

    public WavWriteProcessor(String pOutputFileName, AudioMediaFormat pAudioOutputMediaFormat, short pNumberOfOutputChannels) throws IOException {
        numberOfChannels = pNumberOfOutputChannels;
        audioOutputMediaFormat = pAudioOutputMediaFormat;
        converter = AudioFloatConverter.getConverter(pAudioOutputMediaFormat);
        randomAccessWriter = new RandomAccessFile(pOutputFileName, "rw");
        writeHeader();
    }

    private void writeHeader() throws IOException {
        // Truncating also moves the file pointer back to offset 0, so the header overwrites the
        // start of the file.
        randomAccessWriter.setLength(0);
        // the file is truncated, so no payload has been written yet
        dataSubchunkSize = 0;
        // Chunk descriptor
        randomAccessWriter.writeBytes("RIFF");
        randomAccessWriter.writeInt(0); // ChunkSize
        randomAccessWriter.writeBytes("WAVE");
        // "fmt " subchunk
        randomAccessWriter.writeBytes("fmt ");
        // RandomAccessFile writes big-endian while WAV fields are little-endian, so every numeric
        // field is byte-reversed; the zero placeholders need no reversal.
        randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
        randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, writeShort writes in big endian
        randomAccessWriter.writeShort(Short.reverseBytes(numberOfChannels)); // NumberOfChannels
        randomAccessWriter.writeInt(Integer.reverseBytes(audioOutputMediaFormat.sampleRate)); // SampleRate
        // For example, 44100 Hz with 2 channels at 16 bits gives a ByteRate of 176400 and a
        // BlockAlign of 4.
        randomAccessWriter.writeInt(Integer.reverseBytes(audioOutputMediaFormat.sampleRate * numberOfChannels * audioOutputMediaFormat.bitsPerSample / 8)); // ByteRate
        randomAccessWriter.writeShort(Short.reverseBytes((short) (numberOfChannels * audioOutputMediaFormat.bitsPerSample / 8))); // BlockAlign
        randomAccessWriter.writeShort(Short.reverseBytes(audioOutputMediaFormat.bitsPerSample)); // BitsPerSample
        // "data" subchunk
        randomAccessWriter.writeBytes("data");
        randomAccessWriter.writeInt(0);  // Subchunk2Size
    }

    @Override
    public void finish() {
        try {
            // Offset 4 holds ChunkSize, which is the payload plus the 36 header bytes that follow
            // that field, e.g. 1000 payload bytes give 1036. Offset 40 holds Subchunk2Size.
            randomAccessWriter.seek(4);
            randomAccessWriter.writeInt(Integer.reverseBytes(dataSubchunkSize + 36));
            randomAccessWriter.seek(40);
            randomAccessWriter.writeInt(Integer.reverseBytes(dataSubchunkSize));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The file is closed even if patching fails, so no further chunks can be written after
            // finish.
            StreamUtils.closeQuietly(randomAccessWriter);
        }
    }

    /**
     * Returns the size of the payload in milliseconds
     */
    public int getPayloadDurationMillis() {
        // Sample rate and bit depth form the divisor below; the byte count is widened to long
        // before the multiplication by 1000.
        Assertion.assertTrue(audioOutputMediaFormat.sampleRate != 0 && audioOutputMediaFormat.bitsPerSample != 0,
                "audioOutputMediaFormat: " + audioOutputMediaFormat.sampleRate + ":" + audioOutputMediaFormat.bitsPerSample);
        // Bytes per second: 2 × 44100 × 16 / 8 = 176400, so 176400 bytes report 1000 ms.
        return (int) (dataSubchunkSize * 1000L / (numberOfChannels * audioOutputMediaFormat.sampleRate * audioOutputMediaFormat.bitsPerSample / 8));
    }

    public int getPayloadSizeBytes() {
        return dataSubchunkSize;
    }


    @Override
    public void onAudioFormatChanged(AudioMediaFormat pAudioMediaFormat) {
        audioOutputMediaFormat = pAudioMediaFormat;
        converter = AudioFloatConverter.getConverter(audioOutputMediaFormat);
        try {
            // Rewriting the header resets the payload count to 0, so later chunks start a fresh
            // payload in the new format.
            writeHeader();
        } catch (IOException e) {
            L.e("ERROR writing header for wave file");
            e.printStackTrace();
        }
    }

    @Override
    public boolean process(AudioChunk pAudioChunk) {
        if (audioSampleBytes == null ||
                audioSampleBytes.length != pAudioChunk.audioSamples.length * audioOutputMediaFormat.bitsPerSample / 8) {
            audioSampleBytes = new byte[pAudioChunk.audioSamples.length * audioOutputMediaFormat.bitsPerSample / 8];
        }
        converter.toByteArray(pAudioChunk.audioSamples, pAudioChunk.numberOfAudioSamples, audioSampleBytes);
        // Only the valid samples are written, e.g. 1000 samples at 16 bits give 2000 bytes.
        int sampleLength = pAudioChunk.numberOfAudioSamples * audioOutputMediaFormat.bitsPerSample / 8;
        try {
            randomAccessWriter.write(audioSampleBytes, 0, sampleLength);
            // Bytes are counted only after a successful write; if the write fails, the error is
            // printed and the chunk is left out of the count.
            dataSubchunkSize += sampleLength;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
