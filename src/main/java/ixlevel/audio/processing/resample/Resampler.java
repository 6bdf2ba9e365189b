package ixlevel.audio.processing.resample;

/**
 * Changes the sample rate of a stream of mono samples by band-limited (windowed sinc)
 * interpolation. It keeps the input it still needs between calls, so a stream can be fed chunk by
 * chunk and the factor may change between chunks. factor = new rate / old rate: 2 gives twice as
 * many samples, 0.5 half as many. Factors outside [minFactor, maxFactor] are held at the nearest
 * bound.
 */
public class Resampler {

    public static class Result {
        public int outputSamplesGenerated;
    }

    /**
     * Input kept at most ahead of the read position when the callers' output arrays are too small
     * to take everything: about 3 s at 44.1 kHz.
     */
    private static final int MAX_PENDING_SAMPLES = 1 << 17;

    private final double minFactor;
    private final double maxFactor;
    /**
     * Zero crossings of the sinc on each side of a sample.
     */
    private final int zeroCrossings;

    private float[] buffer = new float[4096];
    private int bufferLength;
    /**
     * Position of the next output sample in buffer, in input samples.
     */
    private double time;

    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        this.minFactor = minFactor;
        this.maxFactor = maxFactor;
        zeroCrossings = highQuality ? 16 : 4;
    }

    public Result process(double factor, float[] inBuffer, int inOffset, int inLength, boolean lastBatch,
                          float[] outBuffer, int outOffset, int outLength) {
        factor = Math.max(minFactor, Math.min(maxFactor, factor));
        append(inBuffer, inOffset, inLength);
        if (lastBatch) {
            // Silence after the end lets the last samples pass the filter.
            final float[] silence = new float[(int) Math.ceil(zeroCrossings / Math.min(1, factor))];
            append(silence, 0, silence.length);
        }

        // Below 1 the filter also cuts at the new Nyquist frequency, so nothing folds back.
        final double cutoff = Math.min(1, factor);
        final int wing = (int) Math.ceil(zeroCrossings / cutoff);
        final double step = 1 / factor;

        final Result result = new Result();
        int generated = 0;
        while (generated < outLength && (int) time + wing < bufferLength) {
            final int center = (int) time;
            double sum = 0;
            for (int j = Math.max(0, center - wing + 1); j <= center + wing; j++) {
                final double x = time - j;
                if (x > -wing && x < wing) {
                    final double window = 0.5 + 0.5 * Math.cos(Math.PI * x / wing);
                    sum += buffer[j] * cutoff * sinc(cutoff * x) * window;
                }
            }
            outBuffer[outOffset + generated++] = (float) sum;
            time += step;
        }
        result.outputSamplesGenerated = generated;

        if (bufferLength - time > MAX_PENDING_SAMPLES) {
            time = bufferLength - MAX_PENDING_SAMPLES;
        }
        // Drop the input that no later output sample reaches.
        final int drop = Math.min(bufferLength, Math.max(0, (int) time - wing));
        System.arraycopy(buffer, drop, buffer, 0, bufferLength - drop);
        bufferLength -= drop;
        time -= drop;
        return result;
    }

    private void append(float[] samples, int offset, int length) {
        if (bufferLength + length > buffer.length) {
            final float[] larger = new float[Math.max(buffer.length * 2, bufferLength + length)];
            System.arraycopy(buffer, 0, larger, 0, bufferLength);
            buffer = larger;
        }
        System.arraycopy(samples, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    private static double sinc(double x) {
        return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
    }
}
