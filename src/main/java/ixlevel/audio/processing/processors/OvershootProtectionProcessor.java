/*
 * Scales a chunk down by its peak when at least three samples fall outside the -1..1 range, and
 * leaves it untouched otherwise.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class OvershootProtectionProcessor implements AudioProcessor {

    private static final int OVERSHOOT_THRESHOLD = 3;

    @Override
    public void finish() {

    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {

    }

    @Override
    public boolean process(final AudioChunk audioChunk) {

        float[] audioSamples = audioChunk.audioSamples;

        float factor = 1f;
        int overshootCount = 0;
        final int len = audioSamples.length;

        for (int i = 0; i < len; i++) {

            final float absValue = Math.abs(audioSamples[i]);

            if (absValue > 1f) {
                overshootCount++;
                // The factor ends as the largest absolute value above 1, starting from 1.
                if (absValue > factor) {
                    factor = absValue;
                }
            }
        }

        // normalize by the peak only when enough samples overshoot
        if (overshootCount >= OVERSHOOT_THRESHOLD) {
            // A peak of 1.5 divides every sample by 1.5, so the peak becomes exactly 1; with only
            // two overshooting samples, they stay out of range.
            for (int i = 0; i < len; i++) {
                audioSamples[i] /= factor;
            }
        }

        return false;
    }
}
