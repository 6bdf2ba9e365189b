package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * Ramps the start of the stream linearly up from silence. Positions count interleaved samples
 * across all channels.
 */
public final class FadeInProcessor implements AudioProcessor {

    private int sampleRate; // H
    private int channelCount; // C
    private int bitsPerSample; // B
    private int sampleCount; // N
    private int timeMillis; // T

    /**
     * Updates the sample count required for fade.
     *
     * Invoke after changing H, C, T parameters.
     *
     * N = HTC/1000
     *
     */
    private void updateSampleCount() {
        // For example, 44100 Hz, 2 channels and 500 ms give N = 44100. The product is an int, so
        // at 44100 Hz stereo T must stay below about 24348 ms.
        sampleCount = sampleRate * channelCount * timeMillis / 1000;
    }

    @Override
    public void finish() {
        // NO-OP
    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {

        sampleRate = audioMediaFormat.sampleRate;
        channelCount = audioMediaFormat.numberOfChannels;
        bitsPerSample = audioMediaFormat.bitsPerSample;

        updateSampleCount();
    }

    @Override
    public boolean process(final AudioChunk audioChunk) {

        // Zero bits per sample means no parameters yet, so the chunk passes unchanged.
        if (bitsPerSample == 0) {
            return false;
        }

        final int bytesPerSample = bitsPerSample / 8;
        final int firstSamplePosition = audioChunk.firstSampleBytePosition / bytesPerSample; // i
        final int numberOfAudioSamples = audioChunk.numberOfAudioSamples;

        for (int sampleIndex = 0; sampleIndex < numberOfAudioSamples; sampleIndex++) {

            final int absoluteSample = firstSamplePosition + sampleIndex;

            // Samples past the fade keep their value, and later ones in the chunk lie farther
            // still. With N = 0 this breaks at once, so the division never sees zero.
            if (absoluteSample >= sampleCount) {
                break;
            }

            // sampleValue * (i / N)
            audioChunk.audioSamples[sampleIndex] = audioChunk.audioSamples[sampleIndex] * absoluteSample / sampleCount;
        }

        return false;
    }

    /**
     * Sets the fade parameters.
     *
     * @param timeMillis fade time in milliseconds
     * @param sampleRate sample rate in hertz
     * @param channelCount number of stream channels
     * @param bitsPerSample bits per sample
     */
    public void setFadeParams(final int timeMillis, final int sampleRate, final int channelCount,
                              final int bitsPerSample) {

        this.timeMillis = timeMillis;

        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;

        updateSampleCount();
    }
}
