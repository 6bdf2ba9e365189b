/*
 * Encodes PCM chunks to AAC with Android's MediaCodec and writes the frames through one of three
 * Muxer strategies, chosen once in the constructor: a raw ADTS file, an ADTS temp file rewrapped
 * as MP4 by mp4parser below API 18, or MediaMuxer from API 18 on. The codec is configured lazily
 * on the first process call, so format updates that arrive before then still shape the encoder.
 * Each process call feeds input buffers and drains output. finish sends end of stream, drains the
 * remaining frames and closes the muxer. presentationTimestampUs advances with every queued byte
 * and also gives the payload duration.
 */
package ixlevel.audio.processing.processors;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.C;
import ixlevel.utils.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class EncodeProcessor implements AudioProcessor {

    private static final String AAC_ENCODER_NAME = "audio/mp4a-latm";
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_NUMBER_OF_CHANNELS = 1;

    /**
     * Poll timeout in microseconds for both input and output dequeue calls, so each wait lasts at
     * most 10 ms.
     */
    private static final int TIME_OUT_US = 10_000;

    private final MediaFormat audioFormat;

    /**
     * Start time of the next queued input in microseconds, reset to 0 when the codec starts; after
     * finish it holds the total queued duration read by getPayloadDurationMillis.
     */
    private long presentationTimestampUs;

    /**
     * Set by the first process call once the codec is configured and started; finish reads it to
     * skip end of stream for a codec that never started.
     */
    private boolean codecStarted;

    /**
     * Arrays from getInputBuffers/getOutputBuffers, indexed by the values the dequeue calls
     * return; the output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    private MediaCodec codec;
    private Muxer muxer;
    private AudioMediaFormat audioMediaFormat;

    public EncodeProcessor(final String encodedFilePath, final int encodingFormat,
                           final AudioMediaFormat audioMediaFormat) throws IOException {

        this.audioMediaFormat = audioMediaFormat;

        audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, AAC_ENCODER_NAME);
        // 128 * 1024 gives 131072 bits per second.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);

        // A null format or a zero sample rate keeps 44100 Hz; channels follow the same rule with 1
        // as the default.
        int sampleRate = DEFAULT_SAMPLE_RATE;

        if (audioMediaFormat != null) {
            if (audioMediaFormat.sampleRate != 0) {
                sampleRate = audioMediaFormat.sampleRate;
            }
        }

        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

        int numberOfChannels = DEFAULT_NUMBER_OF_CHANNELS;

        if (audioMediaFormat != null) {
            if (audioMediaFormat.numberOfChannels != 0) {
                numberOfChannels = audioMediaFormat.numberOfChannels;
            }
        }

        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numberOfChannels);
        // The encoder is created here but configured only in process, so a later
        // onAudioFormatChanged can still change its rate and channel count.
        codec = MediaCodec.createEncoderByType(AAC_ENCODER_NAME);

        boolean useAdt = false;
        int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

        // The ADTS format writes a raw stream with LC. The HE and ELD formats select those
        // profiles, from API 18 on. Any other value uses LC in an MP4 container.
        switch (encodingFormat) {
            case C.EncodingFormats.ENCODING_FORMAT_AAC_LC_ADTS:
                useAdt = true;
                break;
            case C.EncodingFormats.ENCODING_FORMAT_AAC_HE_MP4:
                aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
                break;
            case C.EncodingFormats.ENCODING_FORMAT_AAC_ELD_MP4:
                aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectELD;
                break;
        }
        // Below API 18 the frames go through ADTS, whose 2-bit profile field holds LC but neither
        // HE nor ELD, so LC is encoded there.
        if (Utils.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        }

        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        muxer = createMuxer(aacProfile, useAdt);
        try {
            muxer.init(encodedFilePath);
        } catch (IOException e) {
            // No caller gets this processor to finish it, so the codec is released here.
            codec.release();
            throw e;
        }
    }

    /**
     * The ADTS flag gives a raw ADTS file at the output path; otherwise below API 18 ADTS goes to
     * a temp file that finish repacks as MP4, and from API 18 MediaMuxer writes MP4 directly.
     */
    private Muxer createMuxer(final int aacProfile, final boolean useAdt) {

        if (useAdt) {
            return new AdtsMuxer(aacProfile);
        }

        if (Utils.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new mp4parserMuxer(aacProfile);
        }

        return new MuxerV18();
    }

    /**
     * Pulls every encoded frame that is ready and hands it to the muxer; the loop ends when the
     * codec has nothing within 10 ms or reports end of stream. It is called after each input
     * attempt in process and once from finish.
     */
    private void drainEncoder() {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {

            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIME_OUT_US);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }

            // The codec's own output format starts the muxer: MuxerV18 adds its track here and the
            // ADTS writers take rate and channels for their headers, so this has to come before
            // the first data frame, which MuxerV18 asserts.
            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                if (muxer != null) {
                    muxer.start(codec.getOutputFormat());
                }

                continue;
            }

            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
                continue;
            }

            // Any other negative status is logged and the codec is polled again.
            if (encoderStatus < 0) {
                L.e("unexpected error: " + encoderStatus);
                continue;
            }

            // A non-negative status is an index into the output buffer array.
            ByteBuffer encodedBuffer = codecOutputBuffers[encoderStatus];

            // Codec-specific config data is not written as a sample
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
                muxer.process(encodedBuffer, bufferInfo);
            }

            // Each output buffer is handed back even when nothing was written, so the codec can
            // reuse it.
            codec.releaseOutputBuffer(encoderStatus, false);

            // The codec reports end of stream on output only after finish has queued the flagged
            // empty input.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }
    }

    /**
     * Converts a byte count to microseconds: bytes * 8 gives bits, which are divided by bits per
     * sample, channels and sample rate, all in long because of 8L. For example, 4096 bytes of
     * 16-bit mono at 44100 Hz give 32768000000 / 16 / 1 / 44100 = 46439 us after truncation. It
     * needs audioMediaFormat non-null with non-zero fields.
     */
    private void updatePresentationTimestampUs(final int encodedAudioSampleBytesCount) {
        presentationTimestampUs += encodedAudioSampleBytesCount * 8L * 1000000L / audioMediaFormat.bitsPerSample / audioMediaFormat.numberOfChannels / audioMediaFormat.sampleRate;
    }

    @Override
    public void finish() {

        if (codec != null) {

            // An empty input buffer flagged end of stream makes the encoder emit its remaining
            // frames. If no input buffer frees up within the timeout, the flag is not sent and the
            // drain below stops at the first empty poll. A codec that no chunk started is only
            // released.
            if (codecStarted) {
                int inputBufferIndex = codec.dequeueInputBuffer(TIME_OUT_US);

                if (inputBufferIndex != -1) {
                    codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimestampUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }

                drainEncoder();
                codec.flush();
            }
            codec.release();
            codec = null;
            codecStarted = false;
        }

        // The muxer is finished even when no chunk came, so the output stream or file is still
        // closed.
        if (muxer != null) {
            muxer.finish();
        }
    }

    /**
     * Whole milliseconds of queued input, truncated: 46439 us gives 46.
     */
    public int getPayloadDurationMillis() {
        return (int)(presentationTimestampUs / 1000);
    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {

        if (audioMediaFormat == null) {
            return;
        }

        // The format object is replaced whole, so the byte count and timestamp math use its values
        // even where a zero rate or channel count is kept out of the MediaFormat. A codec that has
        // already started keeps its configuration.
        this.audioMediaFormat = audioMediaFormat;

        if (audioMediaFormat.sampleRate > 0) {
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioMediaFormat.sampleRate);
        }

        if (audioMediaFormat.numberOfChannels > 0) {
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioMediaFormat.numberOfChannels);
        }
    }

    @Override
    public boolean process(final AudioChunk pcmAudioChunk) {

        // The first chunk configures and starts the codec with the audioFormat as it stands at
        // that moment.
        if (!codecStarted) {

            codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            codecStarted = true;
            presentationTimestampUs = 0L;
        }

        byte[] audioSampleBytes = pcmAudioChunk.audioSampleBytes;
        int bytesUsed = 0;
        int inputBufferIndex;

        // 1024 samples of 16 bits give 2048 bytes. The encoder reads the chunk's audioSampleBytes,
        // not its float samples.
        final int numberOfAudioSampleBytes = pcmAudioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8;

        // Loops until every byte is queued; a timed-out dequeue returns -1, queues nothing and
        // only drains before the next try.
        while (bytesUsed < numberOfAudioSampleBytes) {

            inputBufferIndex = codec.dequeueInputBuffer(TIME_OUT_US);

            if (inputBufferIndex != -1) {

                ByteBuffer inputBufferSlice = codecInputBuffers[inputBufferIndex];

                // clear resets the position and sets the limit to the capacity, so spaceLeft is
                // the full buffer size.
                inputBufferSlice.clear();

                int spaceLeft = inputBufferSlice.limit();
                int bytesToCopy = numberOfAudioSampleBytes - bytesUsed;

                // The remainder either fits in one buffer or fills this one and continues in the
                // next pass. For example, 5000 remaining bytes and a 4096-byte buffer give 4096
                // now and 904 next, each with its own timestamp.
                if (spaceLeft >= bytesToCopy) {

                    inputBufferSlice.put(audioSampleBytes, bytesUsed, bytesToCopy);
                    bytesUsed += bytesToCopy;

                    codec.queueInputBuffer(inputBufferIndex, 0, bytesToCopy, presentationTimestampUs, 0);

                    updatePresentationTimestampUs(bytesToCopy);

                } else {

                    inputBufferSlice.put(audioSampleBytes, bytesUsed, spaceLeft);
                    bytesUsed += spaceLeft;

                    codec.queueInputBuffer(inputBufferIndex, 0, spaceLeft, presentationTimestampUs, 0);

                    updatePresentationTimestampUs(spaceLeft);
                }
            }

            // Drains after each attempt, so encoded frames reach the muxer during the loop and not
            // only at finish.
            drainEncoder();
        }

        return false;
    }

    /**
     * Writes frames to an MPEG-4 file with MediaMuxer, using one audio track that is added when
     * the codec reports its output format.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class MuxerV18 implements Muxer {

        private int audioTrackIndex;
        private boolean muxerStarted;
        private MediaMuxer mediaMuxer;

        @Override
        public void finish() {

            if (mediaMuxer != null) {
                // MediaMuxer.stop throws IllegalStateException if the muxer was never started, as
                // when no frame came before finish; release alone closes it then.
                if (muxerStarted) {
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
                muxerStarted = false;
            }
        }

        @Override
        public void init(final String audioOutputPath) throws IOException {
            mediaMuxer = new MediaMuxer(audioOutputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        @Override
        public void process(final ByteBuffer encodedBuffer, final MediaCodec.BufferInfo bufferInfo) {

            // Frames are accepted only after start, since the track index comes from addTrack.
            Assertion.assertTrue(muxerStarted);

            // Narrows the buffer to the frame's bytes, from offset to offset + size.
            encodedBuffer.position(bufferInfo.offset);
            encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

            mediaMuxer.writeSampleData(audioTrackIndex, encodedBuffer, bufferInfo);
        }

        @Override
        public void start(final MediaFormat newFormat) {

            // start may run only once; a second format change trips the assertion.
            Assertion.assertTrue(!muxerStarted);

            // A null format leaves the muxer unstarted.
            if (newFormat == null) {
                return;
            }

            if (!muxerStarted) {
                audioTrackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                muxerStarted = true;
            }
        }
    }

    /**
     * Call order in EncodeProcessor: init in the constructor, start on each output format change,
     * process for each frame that has data, and finish once at the end.
     */
    private interface Muxer {

        void finish();

        void init(final String audioOutputPath) throws IOException;

        void process(final ByteBuffer encodedBuffer, final MediaCodec.BufferInfo bufferInfo);

        void start(final MediaFormat newFormat);
    }

    /**
     * Writes ADTS to the output path plus ".tmp" and, on finish, reads it back and packs it into
     * an MP4 at the output path.
     */
    private static class mp4parserMuxer extends AdtsMuxer {

        private String outputFilePath;
        private String tempEncodedFilePath;

        public mp4parserMuxer(final int profileNumber) {
            super(profileNumber);
        }

        @Override
        public void finish() {

            // super.finish closes the temp ADTS stream, so the whole file is on disk before it is
            // parsed.
            super.finish();

            FileInputStream fInputStream = null;
            FileOutputStream fOutputStream = null;
            try {

                fInputStream = new FileInputStream(tempEncodedFilePath);

                Movie adtsMovie = new Movie();

                adtsMovie.addTrack(new AACTrackImpl(fInputStream));

                IsoFile iso = new DefaultMp4Builder().build(adtsMovie);

                fOutputStream = new FileOutputStream(outputFilePath);

                // Writes the built MP4 box tree to the output file's channel.
                iso.getBox(fOutputStream.getChannel());

                fOutputStream.close();

                // The temp file is removed only after the output is written; an IOException
                // earlier skips the delete, so the .tmp file stays on disk.
                File encodedFile = new File(tempEncodedFilePath);

                // deleting adts file saved by AdtsMuxer
                encodedFile.delete();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StreamUtils.closeQuietly(fInputStream);
                StreamUtils.closeQuietly(fOutputStream);
            }
        }

        @Override
        public void init(final String audioOutputPath) throws IOException {
            outputFilePath = audioOutputPath;
            // For example, "out.m4a" gives "out.m4a.tmp". The stream goes into the inherited
            // field, so AdtsMuxer's header and payload writes land there.
            tempEncodedFilePath = audioOutputPath + ".tmp";
            fileOutputStream = new FileOutputStream(tempEncodedFilePath);
        }
    }

    /**
     * Writes each frame as a 7-byte ADTS header followed by its payload, with rate and channel
     * count taken from the codec's output format.
     */
    private static class AdtsMuxer implements Muxer {

        private static final int BYTE_BUF_SIZE = 2048;

        /**
         * A rate's position in this table is its ADTS sampling frequency index.
         */
        private static final int[] AAC_SAMPLE_RATES = new int[]{
                96000,
                88200,
                64000,
                48000,
                44100,
                32000,
                24000,
                22050,
                16000,
                12000,
                11025,
                8000,
                7350
        };

        /**
         * Here the index equals the channel count for 0, 1 and 2.
         */
        private static final int[] AAC_CHANNEL_CONFIG = new int[]{
                0,
                1,
                2
        };

        protected FileOutputStream fileOutputStream;

        private final int profile;
        /**
         * Reused copy buffer for moving payload bytes from the codec buffer to the file.
         */
        protected final byte[] bytes = new byte[BYTE_BUF_SIZE];

        private int numberOfChannels;
        private int sampleRate;

        public AdtsMuxer(final int aacProfilingType) {
            profile = aacProfilingType;
        }

        /**
         * Returns the channel count's position in the table; counts above 2 fall back to 1.
         */
        private int getChannelConfig() {
            for (int i = 0; i < AAC_CHANNEL_CONFIG.length; i++) {
                if (AAC_CHANNEL_CONFIG[i] == numberOfChannels) {
                    return i;
                }
            }
            return 1;
        }

        /**
         * Returns the rate's position in the table; a rate that is not listed falls through to the
         * default.
         */
        private int getSampleRateIndex() {
            for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
                if (AAC_SAMPLE_RATES[i] == sampleRate) {
                    return i;
                }
            }
            // defaults to 44100
            return 4;
        }

        /**
         * Example for LC (AACObjectLC is 2, stored as 1), 44100 Hz (index 4) and mono: packet[2] =
         * (1 << 6) + (4 << 2) + 0 = 80. A frame length of 371, spread over 13 bits in bytes 3 to
         * 5, gives high bits 0 in packet[3], packet[4] = 371 >> 3 = 46 and packet[5] = (3 << 5) +
         * 0x1F = 127.
         */
        private void writeADTStoPacket(final int lengthOfFrame) {

            int sampleRateIndex = getSampleRateIndex();
            int channelConfig = getChannelConfig();

            // ADTS stores the audio object type minus one.
            int profile = this.profile - 1;

            byte[] packet = new byte[7];

            packet[0] = (byte) 0xFF;
            packet[1] = (byte) 0xF9;
            packet[2] = (byte) (((profile) << 6) + (sampleRateIndex << 2) + (channelConfig >> 2));
            packet[3] = (byte) (((channelConfig & 3) << 6) + (lengthOfFrame >> 11));
            packet[4] = (byte) ((lengthOfFrame & 0x7FF) >> 3);
            packet[5] = (byte) (((lengthOfFrame & 7) << 5) + 0x1F);
            packet[6] = (byte) 0xFC;

            // A failed write is printed, not thrown, and the frame payload is still written after
            // it.
            try {
                fileOutputStream.write(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void finish() {

            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void init(final String outputFilePath) throws IOException {
            fileOutputStream = new FileOutputStream(outputFilePath);
        }

        @Override
        public void process(final ByteBuffer encodedBuffer, final MediaCodec.BufferInfo bufferInfo) {

            // The frame length includes the 7 header bytes.
            writeADTStoPacket(bufferInfo.size + 7);

            encodedBuffer.position(bufferInfo.offset);
            encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

            // Copies in pieces of up to 2048 bytes: a 5000-byte frame goes out as 2048, 2048 and
            // 904.
            while ((encodedBuffer.limit() - encodedBuffer.position()) > 0) {

                int bytesRemaining = encodedBuffer.limit() - encodedBuffer.position();

                try {

                    if (bytesRemaining < BYTE_BUF_SIZE) {

                        encodedBuffer.get(bytes, 0, bytesRemaining);

                        fileOutputStream.write(bytes, 0, bytesRemaining);

                    } else {

                        encodedBuffer.get(bytes, 0, BYTE_BUF_SIZE);

                        fileOutputStream.write(bytes, 0, BYTE_BUF_SIZE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void start(final MediaFormat newFormat) {

            if (newFormat == null) {
                return;
            }

            // Until start runs, both fields are 0.
            sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            numberOfChannels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }
}
