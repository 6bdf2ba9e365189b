/*
 * Mixes a looping background recording into each chunk's float samples. For each chunk it reads as
 * many background PCM bytes as the chunk's non-overlap samples need, converts them to floats with
 * AudioFloatConverter, and blends each sample as main * mainFactor + background * (1 -
 * mainFactor). When the background runs out, reading restarts from its beginning in the middle of
 * the read.
 */
package ixlevel.audio.processing.processors;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.audio.source.DecodingAudioInput;

public class MixProcessor implements AudioProcessor {

    /**
     * Width of the background PCM samples, which gives bytes per sample in process.
     */
    private final short bitsPerSample;
    private final AudioFloatConverter floatConverter;

    // either read WAV PCM file directly
    private final String backgroundRecordingPath;
    /**
     * Used only by the file-stream branches, which run only when backgroundDecodingAudioInput is
     * null.
     */
    private BufferedInputStream backgroundFileInputStream;
    // or decode on demand
    private final DecodingAudioInput backgroundDecodingAudioInput;
    /**
     * Weight of the chunk's own samples, with the background getting 1 - mainFactor; the path
     * constructor sets 0.9 and the other sets 0.5.
     */
    private float mainFactor;

    // reused between chunks
    private byte[] backgroundByteBuffer;
    private float[] backgroundFloatBuffer;

    /**
     * This constructor always builds a DecodingAudioInput, so process takes the decoder branches.
     * The converter is picked from the sample width, the float or integer format and the byte
     * order.
     */
    public MixProcessor(final String backgroundRecordingPath, final short bitsPerSample,
                        final boolean floatingPoint, final boolean bigEndian) throws UnsupportedFormatException {

        mainFactor = 0.9f;
        this.backgroundRecordingPath = backgroundRecordingPath;
        backgroundDecodingAudioInput = new DecodingAudioInput(backgroundRecordingPath);
        this.bitsPerSample = bitsPerSample;

        floatConverter = AudioFloatConverter.getConverter(bitsPerSample, floatingPoint, bigEndian);
    }

    public MixProcessor(final DecodingAudioInput backgroundAudioInput, final short bitsPerSample,
                        final boolean floatingPoint, final boolean bigEndian) {

        mainFactor = 0.5f;
        this.backgroundRecordingPath = null;
        this.backgroundFileInputStream = null;

        backgroundDecodingAudioInput = backgroundAudioInput;
        this.bitsPerSample = bitsPerSample;

        floatConverter = AudioFloatConverter.getConverter(bitsPerSample, floatingPoint, bigEndian);
    }

    @Override
    public void finish() {

        try {

            // Closes whichever source process reads from.
            if (backgroundDecodingAudioInput != null) {
                backgroundDecodingAudioInput.close();
            } else {
                backgroundFileInputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {
        // NO-OP
    }

    @Override
    public boolean process(final AudioChunk audioChunk) {

        float[] mainRecording = audioChunk.audioSamples;

        // For example, 16-bit samples with 1024 samples and an overlap of 128 need 2 * 896 = 1792
        // bytes; the overlap samples get no background.
        final int bytesNeeded = (bitsPerSample / 8) * (audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap);

        // The buffers only grow, so a longer buffer is kept and explicit counts are passed to the
        // reads and the converter.
        if (backgroundByteBuffer == null || backgroundByteBuffer.length < bytesNeeded) {
            backgroundByteBuffer = new byte[bytesNeeded];
        }

        try {

            int bytesRead = 0;
            // Set by a restart, so a background that gives nothing even from its start ends the
            // filling and mixes in as silence.
            boolean restarted = false;

            while (true) {

                int decodeResult;

                if (backgroundDecodingAudioInput != null) {
                    decodeResult = backgroundDecodingAudioInput.read(backgroundByteBuffer, bytesRead, bytesNeeded - bytesRead);
                } else {
                    decodeResult = backgroundFileInputStream.read(backgroundByteBuffer, bytesRead, bytesNeeded - bytesRead);
                }

                if (decodeResult == -1) {
                    if (restarted) {
                        break;
                    }
                    restarted = true;

                    // loop the background from its start
                    if (backgroundDecodingAudioInput != null) {
                        backgroundDecodingAudioInput.reset();
                    } else {
                        backgroundFileInputStream.close();
                        backgroundFileInputStream = new BufferedInputStream(new FileInputStream(backgroundRecordingPath));
                    }

                    continue;
                }

                if (decodeResult > 0) {
                    restarted = false;
                }
                // Partial reads accumulate at offset bytesRead until the buffer holds bytesNeeded
                // bytes.
                bytesRead += decodeResult;

                if (bytesRead >= bytesNeeded) {
                    break;
                }
            }

            if (backgroundFloatBuffer == null || backgroundFloatBuffer.length < audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap) {
                backgroundFloatBuffer = new float[audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap];
            }

            // Converts only the non-overlap count, even when the float buffer is longer.
            floatConverter.toFloatArray(backgroundByteBuffer, backgroundFloatBuffer, audioChunk.numberOfAudioSamples - audioChunk.audioSampleOverlap);

            // With mainFactor 0.9, a main sample of 0.5 and a background of 1.0 give 0.45 + 0.1 =
            // 0.55. The background index is shifted by the overlap, so background[0] meets the
            // first new sample.
            for (int sampleIndex = audioChunk.audioSampleOverlap; sampleIndex < audioChunk.numberOfAudioSamples; sampleIndex++) {
                // Mix samples
                mainRecording[sampleIndex] = mainRecording[sampleIndex] * mainFactor + (1f - mainFactor) * backgroundFloatBuffer[sampleIndex - audioChunk.audioSampleOverlap];
            }

        } catch (IOException e) {
            // Reads and resets come before the mixing loop, so an I/O failure leaves the chunk's
            // samples unmixed.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Takes effect from the next chunk.
     */
    public void setMainFactor(final float mainFactor) {
        this.mainFactor = mainFactor;
    }
}
