/*
 * Turns the first audio track of a media file into PCM that its AudioMediaFormat describes as
 * 16-bit, signed and little-endian, using MediaExtractor for samples and MediaCodec for decoding.
 * A constructor picks the track, builds the format, starts the codec and caches its buffer arrays.
 * read then feeds extractor samples to the codec and drains the decoded output into the caller's
 * array. Decoded bytes that do not fit wait in remainingBytes for the next read. reset and seekTo
 * flush the codec and those bytes, and close releases the codec and then the extractor.
 */
package ixlevel.audio.source;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.utils.Utils;

/**
 * MediaExtractor and MediaCodec need API level 16.
 */
@TargetApi(16)
public class DecodingAudioInput implements RawAudioInput {
    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Each dequeue call waits at most 5 ms (5000 µs) for a buffer.
     */
    private static final long TIME_OUT_US = 5000l;
    /**
     * Set once the extractor runs dry and the end-of-stream flag is queued; from then on read asks
     * for no input buffers.
     */
    private boolean noMoreSamples;
    // Set once the codec hands out its end-of-stream buffer; output may lag the last input.
    private boolean noMoreOutput;
    /**
     * Track duration in ms; it keeps its old value when a later format, such as the codec's output
     * format, lacks KEY_DURATION.
     */
    private long durationMillis;
    private AudioMediaFormat audioMediaFormat;
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    /**
     * Decoded PCM taken from the codec but not yet given to a caller; the live bytes run from
     * remainingBytesOffset for remainingBytesLength bytes. It starts at 2048 bytes and doubles
     * whenever an output buffer does not fit.
     */
    private byte[] remainingBytes;
    private static final int DEFAULT_REMAINING_BYTES_BUFFER_SIZE = 2048;
    private int remainingBytesOffset;
    private int remainingBytesLength;
    /**
     * Called after audioMediaFormat has been rebuilt from a new codec output format.
     */
    private Listener listener;

    /**
     * Reads the descriptor's byte range and picks the first track whose MIME type contains
     * "audio". If there is no such track, or an IOException occurs, the extractor is released and
     * UnsupportedFormatException is thrown.
     */
    public DecodingAudioInput(AssetFileDescriptor descriptor) throws UnsupportedFormatException {
        extractor = new MediaExtractor();

        try {
            extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            int trackCount = extractor.getTrackCount();
            int audioTrack = 0;
            MediaFormat format = null;
            String mime = null;
            // Look for the first audio track
            for (int track = 0; track < trackCount; track++) {
                format = extractor.getTrackFormat(track);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.contains("audio")) {
                    audioTrack = track;
                    setAudioMediaFormat(format);
                    break;
                }
            }
            // No audio track: the container has no tracks, or only tracks of other kinds.
            if (audioMediaFormat == null) {
                extractor.release();
                throw new UnsupportedFormatException("cannot get media format");
            }
            // format and mime still hold the matched track's values, because the loop breaks on
            // it.
            codec = MediaCodec.createDecoderByType(mime);
            // No surface, no crypto and flags 0 set the codec up as a decoder that delivers output
            // in buffers.
            codec.configure(format, null, null, 0);
            codec.start();
            // read indexes these arrays by the indices that dequeue returns, so they must be
            // fetched again after INFO_OUTPUT_BUFFERS_CHANGED or a flush.
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            // readSampleData only yields samples from the selected track.
            extractor.selectTrack(audioTrack);
            remainingBytes = new byte[DEFAULT_REMAINING_BYTES_BUFFER_SIZE];

        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
            if (codec != null) {
                codec.release();
            }
            throw new UnsupportedFormatException(e);
        }
    }

    /**
     * Only track 0 is checked: if it is not audio, the file is rejected even when a later track is
     * audio. An IllegalArgumentException from setup is also turned into
     * UnsupportedFormatException.
     */
    public DecodingAudioInput(String inputPath) throws UnsupportedFormatException {
        extractor = new MediaExtractor();
        File inputFile = null;

        try {
            inputFile = new File(inputPath);
            FileInputStream inputStream = new FileInputStream(inputFile);
            try {
                // The stream can be closed as soon as setDataSource returns, since the extractor
                // no longer needs the caller's descriptor.
                extractor.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }

            int firstTrack = 0;
            MediaFormat format = extractor.getTrackFormat(firstTrack);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(mime) || !mime.contains("audio")) {
                extractor.release();
                throw new UnsupportedFormatException("cannot get media format");
            }
            setAudioMediaFormat(format);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            extractor.selectTrack(firstTrack);
            remainingBytes = new byte[DEFAULT_REMAINING_BYTES_BUFFER_SIZE];

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            extractor.release();
            if (codec != null) {
                codec.release();
            }
            throw new UnsupportedFormatException(e);
        }
    }

    /**
     * Channels and sample rate come from the given format; depth is fixed at 16 bits. A null
     * format changes nothing. payloadSizeInBytes is rate × seconds × channels × 2, e.g. 44100 Hz
     * stereo for 10,000 ms gives 44100 × 10 × 2 × 2 = 1,764,000 bytes.
     */
    private void setAudioMediaFormat(MediaFormat mediaFormat) {
        if (mediaFormat == null) {
            return;
        }
        AudioMediaFormat.Builder builder = new AudioMediaFormat.Builder();
        builder.bigEndian = false;
        builder.numberOfChannels = (short) mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        builder.bitsPerSample = 16;
        builder.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        builder.signed = true;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds.
            this.durationMillis = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000l;
        }
        builder.durationMillis = durationMillis;
        // Dividing by 1000d keeps fractional seconds, so 1500 ms counts as 1.5 s, not 1.
        builder.payloadSizeInBytes = (int) (builder.sampleRate * (durationMillis / 1000d) * builder.numberOfChannels * (builder.bitsPerSample / 8));
        this.audioMediaFormat = builder.build();
    }

    @Override
    public void close() {
        codec.stop();
        codec.release();
        extractor.release();
    }

    @Override
    public AudioMediaFormat getMediaFormat() {
        return audioMediaFormat;
    }

    /**
     * Writes up to size bytes into target at offset and returns how many, or -1 once end-of-stream
     * output has been seen and no bytes are left over. Leftover bytes go first, and if they alone
     * fill the request the codec is not touched. The result can be short, even 0, when 50 rounds
     * in a row decode nothing.
     */
    @Override
    public int read(byte[] target, int offset, int size) {
        if (noMoreOutput && remainingBytesLength == 0) {
            return -1;
        }
        int remainingAvailableSizeInTarget = size;
        int totalReadFromExtractor = 0;

        if (remainingBytesLength > 0) {
            if (remainingBytesLength >= remainingAvailableSizeInTarget) {
                System.arraycopy(remainingBytes, remainingBytesOffset, target, offset, remainingAvailableSizeInTarget);
                remainingBytesLength -= remainingAvailableSizeInTarget;
                // Offset returns to 0 once the buffer is empty. For example, 3000 left with size
                // 1000 leaves 2000 bytes starting at the old offset + 1000.
                remainingBytesOffset = remainingBytesLength != 0 ? remainingBytesOffset + remainingAvailableSizeInTarget : 0;
                return remainingAvailableSizeInTarget;
            } else {
                System.arraycopy(remainingBytes, remainingBytesOffset, target, offset, remainingBytesLength);
                // totalReadFromExtractor counts every byte written to target in this call,
                // leftovers included, and is also the write position within target.
                totalReadFromExtractor += remainingBytesLength;
                remainingAvailableSizeInTarget -= remainingBytesLength;
                remainingBytesLength = 0;
                remainingBytesOffset = 0;
            }
        }
        // Counts rounds without decoded bytes; any non-empty output buffer resets it, so only 50
        // empty rounds in a row end the loop.
        int decodeCounter = 0;
        while (!noMoreOutput && decodeCounter < 50 && remainingAvailableSizeInTarget > 0) {
            ++decodeCounter;
            // After end of stream is queued, no input is taken and only the output is drained.
            int inputIndex = noMoreSamples ? -1 : codec.dequeueInputBuffer(TIME_OUT_US);
            // If no input buffer is free and input is not finished, the round does nothing except
            // count toward the 50.
            if (inputIndex >= 0 || noMoreSamples) {
                if (inputIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inputIndex];
                    int readSize = extractor.readSampleData(buffer, 0);

                    long presentationTimeUs = 0;
                    if (readSize < 0) {
                        // readSampleData returned a negative size, so an empty buffer flagged
                        // end-of-stream is queued to let the codec put out its last frames.
                        readSize = 0;
                        noMoreSamples = true;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    // Advances to the next sample, returning false if no more are available.
                    extractor.advance();
                    codec.queueInputBuffer(inputIndex, 0, readSize, presentationTimeUs, noMoreSamples ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Drains output until the codec has none ready, the target is full or its end of
                // stream buffer is out.
                for (; ; ) {
                    int outIndex;
                    try {
                        outIndex = codec.dequeueOutputBuffer(info, TIME_OUT_US);
                    } catch (IllegalStateException ex) {
                        // Report which codec and device failed
                        String infoMsg;
                        // getCodecInfo exists only from API 18, so older devices report fixed text
                        // instead.
                        if (Utils.SDK_INT >= 18) {
                            infoMsg = codec.getCodecInfo().getName();
                        } else {
                            infoMsg = "API level less than 18";
                        }
                        throw new IllegalStateException("codec: " + infoMsg + "; device: " + Utils.DEVICE);
                    }
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The output format can differ from the container's in rate or channel
                        // count, and that changes the byte counts that seekTo computes.
                        setAudioMediaFormat(codec.getOutputFormat());
                        if (listener != null) {
                            listener.onAudioFormatChanged();
                        }
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outIndex >= 0) {
                        if (info.size > 0) {
                            // Real output restarts the count of empty rounds.
                            decodeCounter = 0;
                        }
                        ByteBuffer outBuffer = codecOutputBuffers[outIndex];

                        // The buffer holds no live bytes here: leftovers were all copied out
                        // above, and each earlier output buffer either emptied it or filled the
                        // target and ended the loop.
                        int remainingBytesSize = (remainingBytes.length - (remainingBytesOffset + remainingBytesLength));

                        // Grows until the buffer fits, e.g. 2048 free bytes and info.size 4608
                        // grow to 4096, then 8192.
                        while (remainingBytesSize < info.size) {
                            remainingBytes = Arrays.copyOf(remainingBytes, remainingBytes.length * 2);
                            remainingBytesSize = (remainingBytes.length - (remainingBytesOffset + remainingBytesLength));

                        }

                        // Store the output buffer

                        outBuffer.position(info.offset);
                        // Copies the info.size decoded bytes that start at info.offset.
                        outBuffer.get(remainingBytes, remainingBytesOffset, info.size);
                        remainingBytesLength += info.size;

                        // When the target still needs no more than what is held, only that much is
                        // copied and the rest is kept, e.g. needing 1000 of 4096 leaves 3096 bytes
                        // at offset 1000.
                        if (remainingBytesLength >= remainingAvailableSizeInTarget) {
                            System.arraycopy(remainingBytes, remainingBytesOffset, target, offset + totalReadFromExtractor, remainingAvailableSizeInTarget);
                            totalReadFromExtractor += remainingAvailableSizeInTarget;
                            remainingBytesOffset += remainingAvailableSizeInTarget;
                            remainingBytesLength -= remainingAvailableSizeInTarget;
                            if (remainingBytesLength == 0) {
                                remainingBytesOffset = 0;
                            }
                            remainingAvailableSizeInTarget = 0;
                        } else {
                            System.arraycopy(remainingBytes, remainingBytesOffset, target, offset + totalReadFromExtractor, remainingBytesLength);
                            totalReadFromExtractor += remainingBytesLength;
                            remainingAvailableSizeInTarget -= remainingBytesLength;
                            remainingBytesLength = 0;
                            remainingBytesOffset = 0;
                        }
                        // The buffer goes back to the codec right after copying; false means it is
                        // not rendered to a surface.
                        codec.releaseOutputBuffer(outIndex, false);

                        // The end-of-stream flag can ride on a buffer that also carries data,
                        // which has already been copied above.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            noMoreOutput = true;
                        }
                        if (remainingAvailableSizeInTarget == 0 || noMoreOutput)
                            break;
                    }
                }
            }
        }
        return totalReadFromExtractor;

    }

    /**
     * Returns to the start of the track, clears both end flags and the leftovers, and flushes the
     * codec so no buffers from the old position come out.
     */
    public void reset() {
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        noMoreSamples = false;
        noMoreOutput = false;
        // Decoded bytes not yet handed out belong to the old position.
        remainingBytesLength = 0;
        remainingBytesOffset = 0;
        // Flush drops pending input and output, but the codec stays started; the buffer arrays are
        // fetched again afterward.
        codec.flush();

        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();
    }

    @Override
    public int seekTo(long timeMillis) {
        // Extractor moves to the nearest sync sample. The byte count returned is derived from the
        // requested time, e.g. 1000 ms at 44100 Hz stereo 16-bit gives 176,400. The codec and the
        // decoded bytes are flushed first, as on reset.
        reset();
        // MediaExtractor.seekTo takes microseconds, hence the factor of 1000.
        this.extractor.seekTo(timeMillis * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The product is formed in long arithmetic before the int cast.
        int numberBytesInTimeInterval = (int) (timeMillis * this.audioMediaFormat.sampleRate * this.audioMediaFormat.numberOfChannels * this.audioMediaFormat.bitsPerSample / 8 / 1000);
        return numberBytesInTimeInterval;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
