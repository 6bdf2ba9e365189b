/*
 * Resamples each chunk's valid samples by a changeable factor and replaces the chunk's sample
 * array and count with the result. The resampler is created once in the constructor from the
 * quality flag and the values 1/5 and 5, and it is reused for every chunk. finish and format
 * changes do nothing.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.resample.Resampler;

public class RateProcessor implements AudioProcessor {
    private Resampler resampler;
    private double factor;
    /**
     * This array is handed to the chunk itself, so the chunk shares it with the next process call,
     * which overwrites it.
     */
    private float[] processedSamples;

    public RateProcessor(double pFactor, boolean pHighQuality) {
        factor = pFactor;
        resampler = new Resampler(pHighQuality, (double) 1 / 5, 5);
    }

    @Override
    public void finish() {

    }

    /**
     * Takes effect on the next process call, which also resizes the output buffer to match.
     */
    public void setFactor(double pFactor) {
        factor = pFactor;
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat pAudioMediaFormat) {

    }

    @Override
    public boolean process(AudioChunk pAudioChunk) {
        float[] audioSamples = pAudioChunk.audioSamples;
        final int numberOfAudioSamples = pAudioChunk.numberOfAudioSamples;
        // Sized to the valid input samples times factor, truncated, e.g. 1000 samples at 1.5 give
        // 1500; the buffer is reused while that size holds.
        if (processedSamples == null ||
                processedSamples.length != (int) (numberOfAudioSamples * factor)) {
            processedSamples = new float[(int) (numberOfAudioSamples * factor)];
        }
        Resampler.Result result = resampler.process(factor, audioSamples, 0, numberOfAudioSamples, false, processedSamples, 0, processedSamples.length);
        pAudioChunk.audioSamples = processedSamples;
        // The count is what the resampler reports as generated, which can be below the buffer
        // length.
        pAudioChunk.numberOfAudioSamples = result.outputSamplesGenerated;
        return false;
    }
}
