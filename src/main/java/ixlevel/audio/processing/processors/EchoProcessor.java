package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

public class EchoProcessor implements AudioProcessor {
	private double decay;
	private volatile double echoLength;
	private float[] echoBuffer;
	private int position;
	private int sampleRate;
	private volatile boolean echoLengthUpdated;

	public EchoProcessor(final double echoLength, final double decay,
			final int sampleRate) {
		this.sampleRate = sampleRate;
		this.decay = decay;
		this.echoLength = echoLength;
		// Forced true so the constructor allocates the first buffer.
		echoLengthUpdated = true;
		applyEchoLength();
	}

	private void applyEchoLength() {
		if (echoLengthUpdated) {
			// Cleared before the length is read, so a length set meanwhile is applied next time.
			echoLengthUpdated = false;
			// Length in samples is sampleRate * echoLength. For example, 44100 Hz and 0.5 s give
			// 22050.
			final float[] newBuffer = new float[(int) (sampleRate * echoLength)];
			if (echoBuffer != null && echoBuffer.length > 0) {
				int i = 0;
				int length = newBuffer.length;
				final int oldSize = echoBuffer.length;
				// Repeat the old echo contents over the new buffer.
				while (length >= oldSize) {
					System.arraycopy(echoBuffer, 0, newBuffer, i, oldSize);
					i += oldSize;
					length -= oldSize;
				}
				if (length > 0) {
					System.arraycopy(echoBuffer, 0, newBuffer, i, length);
				}
			}
			echoBuffer = newBuffer;
		}
	}

	public void finish() {
	}

	public void onAudioFormatChanged(AudioMediaFormat audioFormat) {
		sampleRate = audioFormat.sampleRate;
		echoLengthUpdated = true;
		applyEchoLength();
	}

	public boolean process(final AudioChunk audioChunk) {
		final float[] samples = audioChunk.audioSamples;
		if (echoBuffer != null && echoBuffer.length > 0) {
			// Overlap samples are skipped because they were already echoed in the previous chunk.
			// Samples past numberOfAudioSamples are left over from earlier chunks and are skipped.
			for (int i = audioChunk.audioSampleOverlap; i < audioChunk.numberOfAudioSamples; i++) {
				if (position >= echoBuffer.length) {
					position = 0;
				}
				samples[i] = (float) (samples[i] + (echoBuffer[position] * decay));
				// The mixed output is stored, so each repeat decays again by decay.
				echoBuffer[position] = samples[i];
				position++;
			}
		}
		// A new echo length from setEchoLength takes effect only here, between chunks, on the
		// processing thread.
		applyEchoLength();
		return false;
	}

	public void setDecay(final double decay) {
		this.decay = decay;
	}

	public void setEchoLength(final double length) {
		if (echoLength != length) {
			echoLength = length;
			echoLengthUpdated = true;
		}
	}
}
