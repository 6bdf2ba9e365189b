package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * Changes the tempo of audio without changing its pitch (Waveform Similarity Based Overlap-Add).
 * The input is cut into sequences that start skip frames apart; each sequence is placed where it
 * best matches the end of the previous one (searched within the seek window) and the two are
 * cross-faded over the overlap. A tempo above 1 gives shorter audio, below 1 longer.
 * <p>
 * Works on whole frames, so interleaved stereo stays stereo. The new samples of each chunk are
 * queued here, so resizing the dispatcher never loses input. Replaces the chunk's samples with an
 * array that holds exactly the output samples.
 */
public class WaveformSimilarityBasedOverlapAdd implements AudioProcessor {

    public static class Parameters {
        private final double tempo;
        private final double sampleRate;
        private final int sequenceMs;
        private final int seekWindowMs;
        private final int overlapMs;

        private Parameters(double tempo, double sampleRate, int sequenceMs, int seekWindowMs, int overlapMs) {
            this.tempo = tempo;
            this.sampleRate = sampleRate;
            this.sequenceMs = sequenceMs;
            this.seekWindowMs = seekWindowMs;
            this.overlapMs = overlapMs;
        }

        public static Parameters speechDefaults(double tempo, double sampleRate) {
            return new Parameters(tempo, sampleRate, 40, 15, 12);
        }

        public static Parameters slowdownDefaults(double tempo, double sampleRate) {
            return new Parameters(tempo, sampleRate, 100, 35, 20);
        }
    }

    private AudioDispatcher dispatcher;
    private Parameters parameters;
    /**
     * Set from any thread, taken over on the dispatcher thread in process.
     */
    private volatile Parameters newParameters;
    private int channels = 1;

    // Sizes in frames.
    private int sequenceLength;
    private int seekLength;
    private int overlapLength;
    private int skip;
    private int inputNeeded;

    // Chunk layout the dispatcher uses, in samples.
    private int chunkOverlapSamples;
    private int chunkStepSamples;
    private int chunkSizeSamples;
    private boolean firstChunk = true;
    private boolean resizePending;

    private float[] queue = new float[0];
    private int queuedFrames;
    private float[] previousTail;
    private boolean hasPreviousTail;
    private float[] output = new float[0];
    private int outputFrames;
    private float[] result = new float[0];

    public WaveformSimilarityBasedOverlapAdd(Parameters parameters) {
        applyParameters(parameters);
    }

    public void setDispatcher(AudioDispatcher audioDispatcher) {
        dispatcher = audioDispatcher;
        channels = Math.max(1, audioDispatcher.getInputChannelCount());
        applyParameters(newParameters);
        resizeDispatcher();
    }

    public void setParameters(Parameters parameters) {
        newParameters = parameters;
    }

    private void applyParameters(Parameters update) {
        if (update != null) {
            parameters = update;
        }
        final double framesPerMs = parameters.sampleRate / 1000;
        sequenceLength = (int) (parameters.sequenceMs * framesPerMs);
        seekLength = Math.max(1, (int) (parameters.seekWindowMs * framesPerMs));
        overlapLength = Math.max(1, (int) (parameters.overlapMs * framesPerMs));
        skip = Math.max(1, (int) Math.round(parameters.tempo * (sequenceLength - overlapLength)));
        inputNeeded = Math.max(skip + overlapLength, sequenceLength) + seekLength;
        if (previousTail == null || previousTail.length != overlapLength * channels) {
            previousTail = new float[overlapLength * channels];
            hasPreviousTail = false;
        }
    }

    /**
     * Each chunk then holds inputNeeded frames and moves on by skip frames. The size goes first,
     * so the step never turns negative in between.
     */
    private void resizeDispatcher() {
        if (dispatcher == null) {
            return;
        }
        chunkSizeSamples = inputNeeded * channels;
        chunkOverlapSamples = (inputNeeded - skip) * channels;
        chunkStepSamples = skip * channels;
        dispatcher.setBufferSize(chunkSizeSamples);
        dispatcher.setFloatOverlap(chunkOverlapSamples);
    }

    @Override
    public boolean process(AudioChunk audioChunk) {
        final int count = audioChunk.numberOfAudioSamples;
        // The first chunk, and the first after a seek, is read whole; later ones start with the
        // overlap that was queued already.
        final boolean whole = firstChunk || count > chunkStepSamples;
        final boolean ended = count < (whole ? chunkSizeSamples : chunkStepSamples);
        firstChunk = false;
        enqueue(audioChunk.audioSamples, whole ? 0 : chunkOverlapSamples, count / channels);

        final Parameters update = newParameters;
        if ((update != null && update != parameters) || resizePending) {
            applyParameters(update);
            resizeDispatcher();
            resizePending = false;
        }

        outputFrames = 0;
        while (queuedFrames >= inputNeeded) {
            overlapAdd();
        }
        if (ended) {
            flush();
        }

        if (result.length != outputFrames * channels) {
            result = new float[outputFrames * channels];
        }
        System.arraycopy(output, 0, result, 0, result.length);
        audioChunk.audioSamples = result;
        audioChunk.numberOfAudioSamples = result.length;
        audioChunk.audioSampleOverlap = 0;
        return false;
    }

    /**
     * Lets the queued rest of the stream out, padded with silence, at the same tempo.
     */
    private void flush() {
        final int wanted = outputFrames + (int) Math.round(queuedFrames
                * (double) (sequenceLength - overlapLength) / skip);
        enqueue(new float[(inputNeeded + skip) * channels], 0, inputNeeded + skip);
        while (outputFrames < wanted && queuedFrames >= inputNeeded) {
            overlapAdd();
        }
        outputFrames = Math.min(outputFrames, wanted);
        queuedFrames = 0;
        hasPreviousTail = false;
    }

    private void overlapAdd() {
        final int offset = hasPreviousTail ? bestOffset() : 0;
        final int from = offset * channels;
        final int overlapSamples = overlapLength * channels;
        final int bodySamples = (sequenceLength - 2 * overlapLength) * channels;
        ensureOutput((sequenceLength - overlapLength) * channels);
        final int at = outputFrames * channels;

        for (int i = 0; i < overlapSamples; i++) {
            final float sample = queue[from + i];
            if (hasPreviousTail) {
                final float fadeIn = (float) (i / channels) / overlapLength;
                output[at + i] = previousTail[i] * (1 - fadeIn) + sample * fadeIn;
            } else {
                output[at + i] = sample;
            }
        }
        System.arraycopy(queue, from + overlapSamples, output, at + overlapSamples, bodySamples);
        System.arraycopy(queue, from + overlapSamples + bodySamples, previousTail, 0, overlapSamples);
        hasPreviousTail = true;
        outputFrames += sequenceLength - overlapLength;

        queuedFrames -= skip;
        System.arraycopy(queue, skip * channels, queue, 0, queuedFrames * channels);
    }

    /**
     * The offset in the seek window where the queued audio is most like the previous tail
     * (normalized cross-correlation over the overlap).
     */
    private int bestOffset() {
        final int overlapSamples = overlapLength * channels;
        double energy = 0;
        for (int i = 0; i < overlapSamples; i++) {
            energy += queue[i] * queue[i];
        }
        int best = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int offset = 0; offset < seekLength; offset++) {
            final int from = offset * channels;
            double correlation = 0;
            for (int i = 0; i < overlapSamples; i++) {
                correlation += previousTail[i] * queue[from + i];
            }
            final double score = correlation / Math.sqrt(energy + 1e-9);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
            for (int c = 0; c < channels; c++) {
                final float leaving = queue[from + c];
                final float entering = queue[from + overlapSamples + c];
                energy += entering * entering - leaving * leaving;
            }
        }
        return best;
    }

    private void enqueue(float[] samples, int offset, int frames) {
        final int needed = (queuedFrames + frames) * channels;
        if (queue.length < needed) {
            final float[] larger = new float[Math.max(needed, queue.length * 2)];
            System.arraycopy(queue, 0, larger, 0, queuedFrames * channels);
            queue = larger;
        }
        System.arraycopy(samples, offset, queue, queuedFrames * channels, frames * channels);
        queuedFrames += frames;
    }

    private void ensureOutput(int more) {
        final int needed = outputFrames * channels + more;
        if (output.length < needed) {
            final float[] larger = new float[Math.max(needed, output.length * 2)];
            System.arraycopy(output, 0, larger, 0, outputFrames * channels);
            output = larger;
        }
    }

    @Override
    public void finish() {
        // NO-OP
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat audioFormat) {
        if (audioFormat.numberOfChannels > 0 && audioFormat.numberOfChannels != channels) {
            channels = audioFormat.numberOfChannels;
            queuedFrames = 0;
            previousTail = null;
            applyParameters(null);
            resizePending = true;
        }
    }
}
