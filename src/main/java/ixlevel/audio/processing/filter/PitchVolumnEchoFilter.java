/*
 * Reads a file and applies pitch shifting, echo and a volume change in sequence, with optional
 * playback and saving. The stages are registered in this order: WSOLA, rate, echo, gain. Every
 * processor is a local variable in the constructor, so its settings are fixed once the filter is
 * built; no setters exist. As in the other filters, the dispatcher is wrapped in a thread that is
 * created but not started here.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;
import ixlevel.audio.processing.processors.GainProcessor;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

public class PitchVolumnEchoFilter extends AudioFilter {

    /**
     * Delegates with saving off and no output path.
     */
    private PitchVolumnEchoFilter(String inputPath, double gain, double factor,
                                  double echoLength, double decay,
                                  boolean play) throws IOException, UnsupportedFormatException {
        this(inputPath, gain, factor, echoLength, decay, play, false, null);
    }

    private PitchVolumnEchoFilter(String inputPath, double gain, double factor,
                                  double echoLength, double decay,
                                  boolean play, boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {

        // Supplies the flags that the playback and save hooks read later.
        super(play, save, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * 1. Pitch shifting using Waveform Similarity Based OverlapAdd (WSOLA).
         *
         * Using the speech defaults settings, with the pitch factor as tempo.
         * A rate transposer follows to compensate for the time stretching.
         */
        WaveformSimilarityBasedOverlapAdd.Parameters parameters =
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        factor, audioDispatcher.getInputRawAudioFormat().sampleRate
                );
        // The pitch factor is used as the WSOLA tempo, and the same factor is passed to the rate
        // stage below.
        WaveformSimilarityBasedOverlapAdd wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        audioDispatcher.addAudioProcessor(wsboa);

        /*
         * 2. Change sample rate to compensate for pitch shift.
         */
        RateProcessor rateProcessor = new RateProcessor(factor, true);
        // Receives the same factor as WSOLA; for example, a factor of 0.8 goes to both stages.
        audioDispatcher.addAudioProcessor(rateProcessor);

        /*
         * 3. Echo audio processor.
         */
        EchoProcessor echoProcessor = new EchoProcessor(echoLength, decay, audioDispatcher.getInputRawAudioFormat().sampleRate);
        // The sample rate is read again from the input format, so the echo timing is based on the
        // original rate.
        audioDispatcher.addAudioProcessor(echoProcessor);

        /*
         * 4. Gain audio processor (volume).
         */
        GainProcessor gainProcessor = new GainProcessor(gain);
        // Registered last, after the echo stage; the gain value is passed through without checks.
        audioDispatcher.addAudioProcessor(gainProcessor);

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Plays/saves audio if enabled.
         */
        maybeEnablePlayback();
        // Called only after all four stages are in place.
        maybeEnableSaveToFile();

        // Only created here; starting it is left to the caller.
        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Defaults to playback on, saving off and no output path.
     */
    public static PitchVolumnEchoFilter createFilter(String inputPath, double gain,
                                                     double factor, double echoLength, double decay)
            throws IOException, UnsupportedFormatException {
        return createFilter(inputPath, gain, factor, echoLength, decay, true, false, null);
    }

    public static PitchVolumnEchoFilter createFilter(String inputPath, double gain,
                                                     double factor, double echoLength, double decay,
                                                     boolean play, boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new PitchVolumnEchoFilter(inputPath, gain, factor, echoLength, decay, play, save, outputPath);
    }
}
