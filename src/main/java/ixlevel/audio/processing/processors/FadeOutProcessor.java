package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * Ramps the last T ms of a stream with known total length Z down toward silence.
 */
public final class FadeOutProcessor implements AudioProcessor {

    private int sampleRate; // H
    private int channelCount; // C
    private int bitsPerSample; // B
    private int durationMillis; // Z
    private int timeMillis; // T
    private int sampleCount; // N
    private int fadeStartSamplePosition; // I

    /**
     * Updates the sample count required for fade.
     *
     * Invoke after changing H, C, Z, T parameters.
     *
     * N = HTC/1000
     * I = (Z-T) HC / 1000
     *
     */
    private void updateSampleCount() {
        sampleCount = sampleRate * channelCount * timeMillis / 1000;
        // For example, Z = 10000, T = 2000 and 44100 Hz mono give N = 88200 and I = 352800. I is
        // worked out in long, since (Z-T) HC passes the int range after about 24 s of stereo.
        fadeStartSamplePosition = (int) ((long) (durationMillis - timeMillis) * sampleRate * channelCount / 1000);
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
        final int lastSamplePosition = firstSamplePosition + numberOfAudioSamples; // j

        if (lastSamplePosition < fadeStartSamplePosition) {
            // chunk ends before the fade starts
            return false;
        }

        final int startIndex = Math.max(fadeStartSamplePosition - firstSamplePosition, 0);

        // The factor falls from (N-1)/N at the fade start to 0 at kappa = N-1.
        for (int sampleIndex = startIndex; sampleIndex < numberOfAudioSamples; sampleIndex++) {

            final int absoluteSample =  firstSamplePosition + sampleIndex;

            // position within the fade, starting at 0
            final int kappa = absoluteSample - fadeStartSamplePosition;

            // sampleValue * (N-1-kappa) / N
            audioChunk.audioSamples[sampleIndex] = audioChunk.audioSamples[sampleIndex] * (sampleCount - 1 - kappa) / sampleCount;
        }

        return false;
    }

    /**
     * Sets the fade parameters.
     *
     * @param durationMillis total audio source duration in milliseconds
     * @param timeMillis fade time in milliseconds (<= total time)
     * @param sampleRate sample rate in hertz
     * @param channelCount number of stream channels
     * @param bitsPerSample bits per sample
     */
    public void setFadeParams(final int durationMillis, final int timeMillis, final int sampleRate,
                              final int channelCount, final int bitsPerSample) {

        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;

        this.durationMillis = durationMillis;
        this.timeMillis = timeMillis;

        updateSampleCount();
    }
}
