/*
 * Applies a wah-like effect: each input sample is mixed into a complex delay line whose feedback
 * is rotated by a slowly swinging angle, and the real part of the result replaces the sample.
 * setParams, which onAudioFormatChanged calls, sets the feedback and the per-sample LFO step, so
 * it must run before process does useful work. Until then feedback is 0, so the rotation is zero
 * and each output is simply the input tripled.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.Complex;

public final class AlienWahProcessor implements AudioProcessor {
	private static final int LFO_SKIP_SAMPLES = 25;
	private Complex[] delayBuffer;
	private int delayInSamples;
	private int delayIndex;
	private float feedback;
	private float frequency;
	private float startPhase;
	private float lfoSkip;
	private double lfo;
	private Complex rotation;
	private int sampleCounter = 0;

	public AlienWahProcessor(float frequency, float startPhase,
			int delayInSamples) {
		this.frequency = frequency;
		this.startPhase = startPhase;
		// Clamped to at least 1 so the buffer is never empty and the index wrap below stays valid.
		this.delayInSamples = Math.max(delayInSamples, 1);
		this.delayBuffer = new Complex[this.delayInSamples];
		for (int i = 0; i < this.delayInSamples; i++) {
			this.delayBuffer[i] = new Complex(0, 0);
		}
	}

	public void finish() {
	}

	public void onAudioFormatChanged(AudioMediaFormat audioFormat) {
		setParams(audioFormat.sampleRate, this.feedback);
	}

	public boolean process(AudioChunk audioChunk) {
		if (this.delayBuffer == null) {
			return false;
		}
		for (int i = 0; i < audioChunk.numberOfAudioSamples; i++) {
			// The LFO and rotation are recomputed only every LFO_SKIP_SAMPLES samples. The counter
			// starts at 0, so rotation is set on the very first sample.
			if (this.sampleCounter % LFO_SKIP_SAMPLES == 0) {
				// Adding 1 keeps the angle between 0 and 2 radians.
				this.lfo = Math.cos((this.sampleCounter * this.lfoSkip)
						+ this.startPhase) + 1;
				// The rotation's magnitude equals feedback, so older delay contents decay by that
				// factor on each pass through the line.
				this.rotation = new Complex(this.feedback * Math.cos(this.lfo),
						this.feedback * Math.sin(this.lfo));
			}
			this.sampleCounter++;
			Complex delaySample = this.rotation
					.times(this.delayBuffer[this.delayIndex]).plus(
							(1.0f - this.feedback) * audioChunk.audioSamples[i]);
			this.delayBuffer[this.delayIndex] = delaySample;
			this.delayIndex++;
			if (this.delayIndex >= this.delayInSamples) {
				this.delayIndex = 0;
			}
			// Only the real part reaches the output, scaled by 3; the imaginary part stays in the
			// delay line.
			audioChunk.audioSamples[i] = (float) (delaySample.re() * 3.0d);
		}
		return false;
	}

	public void setParams(int sampleRate, float feedBack) {
		this.feedback = feedBack;
		// This is radians per sample: at 1 Hz and 44100 Hz, one LFO cycle spans 44100 samples.
		this.lfoSkip = ((this.frequency * 2.0f) * 3.1415927f) / sampleRate;
	}
}
