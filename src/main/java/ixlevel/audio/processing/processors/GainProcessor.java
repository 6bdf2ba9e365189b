/*
 * Scales every sample of a chunk in place by a gain factor; format changes and finish do nothing.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class GainProcessor implements AudioProcessor {

    private double gainFactor;

    public GainProcessor(final double gainLevel) {
        gainFactor = gainLevel;
    }

    @Override
    public void finish() {
        // NO-OP
    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {
        // NO-OP
    }

    @Override
    public boolean process(final AudioChunk audioChunk) {

        float[] audioSamples = audioChunk.audioSamples;
        // The bound is the array length, not numberOfAudioSamples, so every slot is scaled: a gain
        // of 0.5 turns 0.8 into 0.4.
        final int numberOfAudioSamples = audioSamples.length;

        for (int i = 0; i < numberOfAudioSamples; i++) {
            audioSamples[i] = (float)(audioSamples[i] * gainFactor);
        }

        return false;
    }

    /**
     * The new factor applies from the next process call.
     */
    public void setGainFactor(final double gainFactor) {
        this.gainFactor = gainFactor;
    }
}
