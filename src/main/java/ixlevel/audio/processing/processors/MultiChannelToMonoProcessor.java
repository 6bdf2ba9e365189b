/*
 * Downmixes interleaved multi-channel samples to mono, either by averaging each frame's channels
 * or by keeping its first channel, and then replaces the chunk's array and sample count with the
 * shorter result.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class MultiChannelToMonoProcessor implements AudioProcessor {

    private final boolean mean;
    private int channels;

    public MultiChannelToMonoProcessor(final int channels, final boolean mean) {
        this.channels = channels;
        this.mean = mean;
    }

    @Override
    public void finish() {
        // NO-OP
    }

    @Override
    public void onAudioFormatChanged(final AudioMediaFormat audioMediaFormat) {
        // The channel count follows the stream format and has to be non-zero before process
        // divides by it.
        channels = audioMediaFormat.numberOfChannels;
    }

    @Override
    public boolean process(final AudioChunk chunk) {

        float[] oldSamples = chunk.audioSamples;
        // Only whole frames are kept: 1025 stereo samples give 512, and the loop bounds drop the
        // trailing partial frame.
        float[] newSamples = new float[chunk.numberOfAudioSamples / channels];

        if (mean) {

            // Stereo takes a direct pair average, for example (0.2 + 0.4) / 2 = 0.3.
            if (channels == 2) {

                for (int i = 0; i + 1 < chunk.numberOfAudioSamples; i += channels) {
                    newSamples[i / channels] =
                            (oldSamples[i] + oldSamples[i + 1]) / 2f;
                }

            } else {

                for (int i = 0; i + channels - 1 < chunk.numberOfAudioSamples; i += channels) {

                    // Other channel counts sum in double before dividing.
                    double sum = 0.;

                    for (int j = 0; j < channels; j++) {
                        sum += oldSamples[i + j];
                    }

                    newSamples[i / channels] = (float) (sum / channels);
                }
            }

        } else {

            // Use first channel sample only
            for (int i = 0; i + channels - 1 < chunk.numberOfAudioSamples; i += channels) {
                newSamples[i / channels] = oldSamples[i];
            }
        }

        // Later processors see the mono array and its count.
        chunk.audioSamples = newSamples;
        chunk.numberOfAudioSamples = newSamples.length;

        return false;
    }
}
