/*
 * Reads an audio header from a stream into an immutable format description, recognizing only
 * RIFF/WAVE data and returning null for anything else. The WAV parser reads the 12-byte RIFF
 * header, then walks subchunks one 8-byte id-and-size header at a time. It fills a Builder from
 * the fmt subchunk, skips other subchunks, and stops at the data subchunk. There it returns a
 * WavAudioMediaFormat whose header size is the number of bytes consumed so far, which leaves the
 * stream at the first payload byte. Every field the parser does not set stays UNKNOWN.
 */
package ixlevel.audio;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import ixlevel.utils.log.L;

public class AudioMediaFormat {

    public final long durationMillis;
    /**
     * Bytes that come before the audio payload; for a WAV stream this is everything the parser
     * consumed.
     */
    public final int headerSize;
    public final int payloadSizeInBytes;
    public final int sampleRate;
    public final short numberOfChannels;
    public final short bitsPerSample;
    public final boolean bigEndian;
    /**
     * For WAV this is true unless samples are 8-bit, since 8-bit PCM is stored unsigned.
     */
    public final boolean signed;
    /**
     * Sentinel for fields the stream did not supply; it fits in the short fields, so the Builder
     * can assign it there too.
     */
    public static final int UNKNOWN = -1;

    /**
     * Private, so instances come only from Builder.build or a subclass.
     */
    private AudioMediaFormat(long durationMillis, int headerSize, int payloadSizeInBytes, int sampleRate, short numberOfChannels, short bitsPerSample,
                             boolean bigEndian, boolean signed) {
        this.durationMillis = durationMillis;
        this.headerSize = headerSize;
        this.payloadSizeInBytes = payloadSizeInBytes;
        this.sampleRate = sampleRate;
        this.numberOfChannels = numberOfChannels;
        this.bitsPerSample = bitsPerSample;
        this.bigEndian = bigEndian;
        this.signed = signed;
    }

    /**
     * Mutable staging area that processFmtSubchunk fills in place; build copies its current values
     * into a new immutable instance.
     */
    public static class Builder {
        public long durationMillis = AudioMediaFormat.UNKNOWN;
        public int headerSize = AudioMediaFormat.UNKNOWN;
        public int payloadSizeInBytes = AudioMediaFormat.UNKNOWN;
        public int sampleRate = AudioMediaFormat.UNKNOWN;
        public short numberOfChannels = AudioMediaFormat.UNKNOWN;
        public short bitsPerSample = AudioMediaFormat.UNKNOWN;
        public boolean bigEndian;
        public boolean signed;

        public AudioMediaFormat build() {
            return new AudioMediaFormat(durationMillis, headerSize, payloadSizeInBytes, sampleRate,
                    numberOfChannels, bitsPerSample, bigEndian, signed);
        }
    }

    /**
     * extract audio media format from stream
     *
     * @return return {@link AudioMediaFormat} instance; may return {@link AudioMediaFormat} sub class such as {@link AudioMediaFormat.WavAudioMediaFormat} instance.
     */
    public static AudioMediaFormat extractAudioMediaFormat(InputStream inputStream) throws IOException {
        AudioMediaFormat audioMediaFormat;

        // WAV is the only format tried; a failed attempt still leaves the stream advanced past
        // whatever was read.
        if ((audioMediaFormat = WavAudioMediaFormat.extractAudioMediaFormat(inputStream)) != null) {
            return audioMediaFormat;
        }

        return null;
    }

    public static class WavAudioMediaFormat extends AudioMediaFormat {

        /**
         * These ids are compared with the upper-cased text read from the stream, so "fmt " and
         * "data" in any case match.
         */
        private final static String TYPE = "WAVE";
        private final static String FMT_SUBCHUNK_ID = "FMT ";
        private final static String DATA_SUBCHUNK_ID = "DATA";
        // PCM format subchunk fields read by processFmtSubchunk.
        private final static int FMT_SUBCHUNK_PCM_SIZE = 16;

        public WavAudioMediaFormat(long durationMillis,
                                   int headerSize,
                                   int payloadSizeInBytes,
                                   int sampleRate,
                                   short numberOfChannels,
                                   short bitsPerSample) {
            // WAV PCM is little-endian, and only its 8-bit samples are unsigned, hence signed is
            // bitsPerSample != 8.
            super(durationMillis, headerSize, payloadSizeInBytes, sampleRate, numberOfChannels, bitsPerSample,
                    false, bitsPerSample != 8);
        }

        public static AudioMediaFormat.WavAudioMediaFormat extractAudioMediaFormat(InputStream inputStream) throws IOException {

            AudioMediaFormat.Builder builder = new AudioMediaFormat.Builder();

            // The input stream is expected to be a "RIFF" (Resource Interchange File Format) container.
            byte[] headerBytes = new byte[8];
            // Skips the 4-byte "RIFF" id without checking it; the next read takes the chunk size
            // and the format type.
            skipFully(inputStream, 4);
            inputStream.read(headerBytes, 0, headerBytes.length);

            ByteBuffer wrapped = ByteBuffer.wrap(headerBytes);
            // Scratch array reused for every 4-byte id read from wrapped.
            byte[] byteBufferForSubChunkIdAndFormat = new byte[4];

            wrapped.getInt(); // chunk size, not used

            String textBuffer = readBytesAsString(wrapped, byteBufferForSubChunkIdAndFormat);
            if (TextUtils.equals(textBuffer.toUpperCase(Locale.getDefault()), WavAudioMediaFormat.TYPE) == false) {
                L.d(WavAudioMediaFormat.class, "invalid type: " + textBuffer);
                return null;
            }

            // "RIFF" id, chunk size and format type.
            int totalHeaderBytesRead = 12;

            ByteBuffer subchunkDataByteBuffer;
            int audioDataSize;

            // Now iterate through the non-audio subchunks until we come across the final subchunk that has the audio data chunk size information.
            while (inputStream.read(headerBytes, 0, headerBytes.length) != -1) {

                // wrapped shares headerBytes, so after each read rewinding to 0 exposes the new id
                // and size.
                wrapped.position(0);

                textBuffer = readBytesAsString(wrapped, byteBufferForSubChunkIdAndFormat);
                // ByteBuffer reads big-endian, so the value is reversed: bytes 10 00 00 00 read as
                // 0x10000000, and reversing gives 16.
                int chunkSize = Integer.reverseBytes(wrapped.getInt());  // 4-byte little-endian format.
                // Counts the 8-byte id-and-size header of this subchunk.
                totalHeaderBytesRead += headerBytes.length;

                if (TextUtils.equals(textBuffer.toUpperCase(Locale.getDefault()), WavAudioMediaFormat.FMT_SUBCHUNK_ID) == true) {
                    // Handle all the necessary details on buffering the sample rate, etc. from chunks having a format subchunk header ID.
                    subchunkDataByteBuffer = createSubchunkByteBuffer(inputStream, chunkSize);
                    if (subchunkDataByteBuffer == null) {
                        L.d(WavAudioMediaFormat.class, "invalid fmt chunk size: " + chunkSize);
                        return null;
                    }
                    // Adds the declared size, including any bytes skipped beyond the 16 PCM
                    // fields.
                    totalHeaderBytesRead += chunkSize;

                    // A null result means the fmt fields are not 1- or 2-channel 8- or 16-bit PCM.
                    if (processFmtSubchunk(builder, subchunkDataByteBuffer) == null) {
                        return null;
                    }
                } else if (TextUtils.equals(textBuffer.toUpperCase(Locale.getDefault()), WavAudioMediaFormat.DATA_SUBCHUNK_ID) == false) {
                    // Skip reading the audio data.
                    // RIFF pads a chunk of odd size with one byte that the size leaves out.
                    chunkSize += chunkSize & 1;
                    // Example: a declared size of 5 becomes 6, so the next read lands on the
                    // following subchunk id.
                    skipFully(inputStream, chunkSize);
                    totalHeaderBytesRead += chunkSize;
                } else {
                    // Since there are no more subchunks after the data subchunk, we can exit the loop.
                    audioDataSize = chunkSize;

                    // These locals only feed the log line; the return below reads the builder
                    // directly.
                    int numberOfSamplesPerSecond = builder.sampleRate;
                    short numberOfChannels = builder.numberOfChannels;
                    short bitsPerSample = builder.bitsPerSample;
                    L.d(AudioMediaFormat.class, "playload size: " + audioDataSize + ":" + numberOfSamplesPerSecond + ":" + numberOfChannels + ":" + bitsPerSample);
                    // For a canonical file the header size is 12 + 8 + 16 + 8 = 44, and the stream
                    // now sits at the first payload byte. If no fmt subchunk came first, the
                    // builder still holds UNKNOWN.
                    return new AudioMediaFormat.WavAudioMediaFormat(
                                    AudioMediaFormat.UNKNOWN,
                                    totalHeaderBytesRead,
                                    audioDataSize,
                                    builder.sampleRate,
                                    builder.numberOfChannels,
                                    builder.bitsPerSample);
                }
            }

            // Reached when the stream ends before any data subchunk.
            return null;
        }

        /**
         * Returns null when the chunk is shorter than the PCM fields; otherwise reads those 16
         * bytes and skips the rest, e.g. 2 extra bytes for a declared size of 18.
         */
        private static ByteBuffer createSubchunkByteBuffer(InputStream inputStream, int chunkSize) throws IOException {
            if (chunkSize < FMT_SUBCHUNK_PCM_SIZE) {
                return null;
            }
            byte[] byteBuffer = new byte[FMT_SUBCHUNK_PCM_SIZE];
            inputStream.read(byteBuffer);
            skipFully(inputStream, chunkSize - FMT_SUBCHUNK_PCM_SIZE);
            return ByteBuffer.wrap(byteBuffer);
        }

        /**
         * Skips count bytes, or up to the end of the stream. One skip call may skip fewer, e.g.
         * only what a buffered stream still holds.
         */
        private static void skipFully(InputStream inputStream, long count) throws IOException {
            // When skip makes no progress, a single read tells end of stream apart from a stalled
            // skip, and a byte read counts as one skipped.
            while (count > 0) {
                long skipped = inputStream.skip(count);
                if (skipped <= 0) {
                    if (inputStream.read() == -1) {
                        return;
                    }
                    skipped = 1;
                }
                count -= skipped;
            }
        }

        private static AudioMediaFormat.Builder processFmtSubchunk(AudioMediaFormat.Builder builder, ByteBuffer fmtSubchunkByteBuffer) {
            // Fields come in the order format tag, channels, sample rate, byte rate, block align,
            // bits per sample, each little-endian and so reversed after a big-endian read.
            short audioFormat = Short.reverseBytes(fmtSubchunkByteBuffer.getShort());

            // Tag 1 means uncompressed PCM.
            if (audioFormat != 1) {
                L.d(WavAudioMediaFormat.class, "invalid audio format (expect 1): " + audioFormat);
                return null;
            }

            builder.numberOfChannels = Short.reverseBytes(fmtSubchunkByteBuffer.getShort());

            if (builder.numberOfChannels != 1 && builder.numberOfChannels != 2) {
                L.d(WavAudioMediaFormat.class, "invalid number of audio channels (expect 1 or 2): " + builder.numberOfChannels);
                return null;
            }

            builder.sampleRate = Integer.reverseBytes(fmtSubchunkByteBuffer.getInt());
            // Byte rate and block align are read only to advance to the bits-per-sample field.
            fmtSubchunkByteBuffer.getInt();
            fmtSubchunkByteBuffer.getShort();
            builder.bitsPerSample = Short.reverseBytes(fmtSubchunkByteBuffer.getShort());

            if (builder.bitsPerSample != 8 && builder.bitsPerSample != 16) {
                L.d(WavAudioMediaFormat.class, "invalid bits per sample (expect 8 or 16): " + builder.bitsPerSample);
                return null;
            }

            // Returns the same builder, non-null only when every check passed.
            return builder;
        }

        /**
         * Decodes the 4 bytes with the platform default charset.
         */
        private static String readBytesAsString(ByteBuffer audioDataByteBuffer, byte[] byteBufferForString) {
            audioDataByteBuffer.get(byteBufferForString);
            return new String(byteBufferForString);
        }
    }
}
