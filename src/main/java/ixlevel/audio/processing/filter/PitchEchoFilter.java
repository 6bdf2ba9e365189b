/*
 * Reads audio from a file, runs it through a pitch-shift chain followed by an echo, and can play
 * and/or save the result. The constructor registers the stages on the dispatcher in a fixed order:
 * WSOLA, then the rate processor, then the echo. It then turns on overshoot protection, calls the
 * playback and save hooks, and wraps the dispatcher in a thread that it creates but does not
 * start. The processors stay in fields so the setters can retune them after construction; the
 * pitch setter changes the WSOLA stage and the rate stage together.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class PitchEchoFilter extends AudioFilter {

    /**
     * Holds the input format so that setPitchFactor can rebuild the WSOLA parameters at the same
     * sample rate the constructor used.
     */
    private AudioMediaFormat audioMediaFormat;
    private WaveformSimilarityBasedOverlapAdd wsboa;
    private RateProcessor rateProcessor;
    /**
     * Kept as fields, unlike the local stages in PitchVolumnEchoFilter, so the public setters can
     * reach the live processors.
     */
    private EchoProcessor echoProcessor;

    /**
     * Delegates with saving disabled and a null output path.
     */
    private PitchEchoFilter(String inputPath, double factor, double echoLength, double decay,
                            boolean play) throws IOException, UnsupportedFormatException {
        this(inputPath, factor, echoLength, decay, play, false, null);
    }

    private PitchEchoFilter(String inputPath, double factor, double echoLength, double decay,
                            boolean play, boolean save, String outputPath) throws IOException, UnsupportedFormatException {

        // Passes play, save and outputPath to the base class, where maybeEnablePlayback and
        // maybeEnableSaveToFile later read them.
        super(play, save, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        // The sample rate read here feeds both the initial WSOLA parameters and every later
        // setPitchFactor call.
        audioMediaFormat = audioDispatcher.getInputRawAudioFormat();

        /*
         * 1. Pitch shifting using Waveform Similarity Based OverlapAdd (WSOLA).
         *
         * Using the speech defaults settings, with the pitch factor as tempo.
         * A rate transposer follows to compensate for the time stretching.
         */
        WaveformSimilarityBasedOverlapAdd.Parameters parameters =
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        factor, audioMediaFormat.sampleRate
                );
        wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        // Registered first, so it is the earliest processing stage in the chain.
        audioDispatcher.addAudioProcessor(wsboa);

        /*
         * 2. Change sample rate to compensate for pitch shift.
         */
        rateProcessor = new RateProcessor(factor, true);
        // The same factor goes to WSOLA as tempo and to this rate stage; for example, 1.5 reaches
        // both, and the two values must stay equal for the compensation to hold.
        audioDispatcher.addAudioProcessor(rateProcessor);

        /*
         * 3. Echo audio processor.
         */
        echoProcessor = new EchoProcessor(echoLength, decay,
                audioDispatcher.getInputRawAudioFormat().sampleRate);
        // The echo gets the input sample rate rather than any rate after resampling, and its
        // length and decay can be changed later without rebuilding the chain.
        audioDispatcher.addAudioProcessor(echoProcessor);

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Plays/saves audio if enabled.
         */
        maybeEnablePlayback();
        // These hooks are called only after all three processing stages are registered.
        maybeEnableSaveToFile();

        /*
         * Creates the audio thread that runs the audio processors on audioDispatcher.
         */

        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Convenience overload that turns playback on, leaves saving off and passes no output path.
     */
    public static PitchEchoFilter createFilter(String inputPath, double factor,
                                               double echoLength, double decay)
            throws IOException, UnsupportedFormatException {
        return createFilter(inputPath, factor, echoLength, decay, true, false, null);
    }

    public static PitchEchoFilter createFilter(String inputPath, double factor,
                                               double echoLength, double decay, boolean play,
                                               boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new PitchEchoFilter(inputPath, factor, echoLength, decay, play, save, outputPath);
    }

    /**
     * Forwards the value to the live echo processor unchanged, with no clamping.
     */
    public void setDecay(double decay) {
        echoProcessor.setDecay(decay);
    }

    public void setEchoLength(double echoLength) {
        // Forwarded as-is, with no lower bound applied.
        echoProcessor.setEchoLength(echoLength);
    }

    /**
     * Builds a fresh speech-default parameter set instead of changing the old one, then gives the
     * rate processor the same factor so that both stages keep matching values.
     */
    public void setPitchFactor(double factor) {
        wsboa.setParameters(
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        factor, audioMediaFormat.sampleRate
                )
        );
        rateProcessor.setFactor(factor);
    }
}
