/*
 * Applies RMS-based compression to interleaved audio, working one frame (one sample per channel)
 * at a time. For each frame it averages the channels over a window that starts leftHeadSample
 * samples ahead and takes the RMS. It smooths that into the envelope with the attack or release
 * coefficient, then scales the frame by a gain that falls linearly once the envelope passes the
 * threshold. onAudioFormatChanged must be called before process, because it supplies the channel
 * count, the window and lookahead sizes, and the coefficients.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * <h3>A RMS Based dynamic range compressor for amplitude compression.</h3>
 * 
 *
 */
public final class CompressorProcessor implements AudioProcessor {
	private final double attackTimeSecs;
	private double attack;
	private final double releaseTimeSecs;
	private double release;
	private double envelope;
	private double threshold;
	private double slope;
	private final double lookaheadSecs;
	private final double rmsWindowTimeSecs;
	private int leftHeadSample;
	private int sampleCountInWindow;
	private int numOfChannels;

	private CompressorProcessor(final double thresholdPercentage,
			final double sloperPercentage) {
		threshold = thresholdPercentage * 0.01d;
		slope = sloperPercentage * 0.01d;
		lookaheadSecs = 0.003;
		rmsWindowTimeSecs = 0.001;
		attackTimeSecs = 0.0001;
		releaseTimeSecs = 0.3;
		envelope = 0.0d;
	}

	public static CompressorProcessor compressorProcessor() {
		// Sets both the threshold and the slope to 0.5.
		return new CompressorProcessor(50, 50);
	}

	@Override
	public void finish() {
	}

	@Override
	public void onAudioFormatChanged(AudioMediaFormat audioFormat) {
		numOfChannels = audioFormat.numberOfChannels;
		setParams(audioFormat.sampleRate,numOfChannels);
	}

	@Override
	public boolean process(final AudioChunk audioChunk) {
		int i = 0;
		double rms;
		double sample;


		for (int l = 0; l < audioChunk.numberOfAudioSamples; l += numOfChannels) {


			rms = 0.0;
			for (int n = 0; n < sampleCountInWindow; n += numOfChannels) {
				sample = 0.0;
				// Frames of the window that fall past the chunk's end count as silence.
				if (l + n+leftHeadSample + (numOfChannels - 1) < audioChunk.numberOfAudioSamples) {
					for (i = 0; i < numOfChannels; ++i) {
						sample += audioChunk.audioSamples[l + n + leftHeadSample + i];

					}
					sample = sample / numOfChannels;
				}
				rms += sample * sample;
			}
			// Multiplying by numOfChannels divides the sum by the number of frames in the window,
			// not the number of samples.
			rms = Math.sqrt((rms * numOfChannels) / sampleCountInWindow);

			if (rms > envelope) {
				// A coefficient near 0 lets the envelope jump to rms, while one near 1 makes it
				// move slowly; release is about 0.99996 at 44100 Hz stereo.
				envelope = attack * (envelope - rms) + rms;
			} else {
				envelope = release * (envelope - rms) + rms;
			}

			double gain = 1.0;
			if (envelope > threshold) {
				// With threshold 0.5 and slope 0.5, an envelope of 0.7 gives a gain of 0.9.
				gain = 1.0 - (envelope - threshold) * slope;
			}
			for (i = 0; i < numOfChannels && l + i < audioChunk.numberOfAudioSamples; ++i) {
				audioChunk.audioSamples[l + i] *= gain;
			}
		}
		return false;
	}

	public void setParams(final int sampleRate,final int numOfChannels) {
		this.numOfChannels = numOfChannels;

		if (attackTimeSecs == 0.0) {
			attack = 0.0d;
		} else {
			attack = Math.exp(-1.0d / (sampleRate * attackTimeSecs * numOfChannels));
		}

		if (releaseTimeSecs == 0.0) {
			release = 0.0d;
		} else {
			release = Math.exp(-1.0d / (sampleRate * releaseTimeSecs * numOfChannels));
		}


		// At 44100 Hz stereo the lookahead is 264 samples and the window is 88 samples, which is
		// 44 frames.
		leftHeadSample = (int) (sampleRate  * lookaheadSecs * numOfChannels);
		sampleCountInWindow = (int) (sampleRate * rmsWindowTimeSecs * numOfChannels);


	}
}
