package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.RateProcessor;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;
import ixlevel.utils.assertion.Assertion;

/**
 * PitchFilter represents a filter that can change the pitch and tempo of audio on the fly
 */
public final class PitchFilter extends AudioFilter {

    /**
     * Lower bounds for the pitch factor and the tempo. Math.max raises any lower value to these
     * before it reaches WSOLA or the rate processor. A NaN input stays NaN through Math.max.
     */
    private final double minFactor;
    private final double minTempo;
    /**
     * Kept so the setters can rebuild the WSOLA parameters with the input's sample rate.
     */
    private final AudioMediaFormat audioMediaFormat;

    private final WaveformSimilarityBasedOverlapAdd wsboa;
    private final RateProcessor rateProcessor;

    /**
     * Create a PitchFilter that can change the pitch and tempo of audio on the fly.
     *
     * @param inputPath  The path to wav input.
     * @param tempo      the tempo to change the file to.
     * @param factor     the factor to change the file to.
     * @param minTempo   the minimum tempo to support
     * @param minFactor  the minimum pitch to support
     * @param play       if playing audio while filtering
     * @param save       if saving audio to file while filtering
     * @param outputPath output path of wav file
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    private PitchFilter(@NonNull String inputPath, double tempo, double factor, double minTempo,
                        double minFactor, boolean play, boolean save, @Nullable String outputPath)
            throws IOException, UnsupportedFormatException {

        super(play, save, outputPath);
        this.minFactor = minFactor;
        this.minTempo = minTempo;

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        audioMediaFormat = audioDispatcher.getInputRawAudioFormat();

        /*
         * 1. Pitch shifting using Waveform Similarity Based OverlapAdd (WSOLA)
         */
        double definedTempo = Math.max(tempo, minTempo);
        // Tempo and pitch are clamped separately. A tempo of 0.3 with minTempo 0.5 gives WSOLA a
        // tempo of 0.5, while the factor is checked against minFactor alone.
        WaveformSimilarityBasedOverlapAdd.Parameters parameters =
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        definedTempo, audioMediaFormat.sampleRate
                );
        wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        audioDispatcher.addAudioProcessor(wsboa);

        /*
         * 2. Change sample rate to compensate for pitch shift.
         */
        double definedPitch = Math.max(factor, minFactor);
        // The rate processor gets the clamped pitch factor, which may differ from the tempo WSOLA
        // was given.
        rateProcessor = new RateProcessor(definedPitch, true);
        audioDispatcher.addAudioProcessor(rateProcessor);

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Plays/saves audio if enabled.
         */
        maybeEnablePlayback();
        maybeEnableSaveToFile();

        /*
         * Creates the audio thread that runs the audio processors on audioDispatcher.
         */
        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Create a PitchFilter that uses the same value for pitch and tempo.
     *
     * @param inputPath The path to wav input.
     * @param factor    the pitch factor and tempo to change the file to.
     * @param minFactor the minimum pitch factor and tempo to support.
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    public static PitchFilter createFilter(@NonNull String inputPath, double factor, double minFactor)
            throws IOException, UnsupportedFormatException {
        // Passes the same value for both floors, which is the condition setPitchFactor asserts, so
        // filters built here can use either setter.
        return createFilter(inputPath, factor, factor,
                minFactor, minFactor, true, false, null);
    }

    /**
     * Create a PitchFilter that can change the pitch and tempo of audio on the fly but does
     * not allow any pitch or tempo below the min values set
     *
     * @param inputPath The path to wav input.
     * @param tempo     the tempo to change the file to.
     * @param factor    the factor to change the file to.
     * @param minTempo  The minimum tempo the filter will support
     * @param minFactor The minimum pitch the filter will support
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    public static PitchFilter createFilter(@NonNull String inputPath, double tempo, double factor,
                                           double minTempo, double minFactor)
            throws IOException, UnsupportedFormatException {
        // If minTempo and minFactor differ, setPitchFactor fails its assertion; use
        // setPitchTempoAndFactor on such filters.
        return createFilter(inputPath, tempo, factor,
                minTempo, minFactor, true, false, null);
    }

    /**
     * Create a PitchFilter that can change the pitch and tempo of audio on the fly.
     *
     * @param inputPath  The path to wav input.
     * @param tempo      the tempo to change the file to.
     * @param factor     the factor to change the file to.
     * @param minTempo   the minimum tempo to support
     * @param minFactor  the minimum pitch to support
     * @param play       if playing audio while filtering
     * @param save       if saving audio to file while filtering
     * @param outputPath output path of wav file
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    public static PitchFilter createFilter(@NonNull String inputPath, double tempo, double factor,
                                           double minTempo, double minFactor, boolean play,
                                           boolean save, @Nullable String outputPath)
            throws IOException, UnsupportedFormatException {

        return new PitchFilter(inputPath, tempo, factor, minTempo, minFactor, play, save, outputPath);

    }

    /**
     * Set the pitch (and tempo) of the audio, not lower than minFactor.
     * Requires minFactor to equal minTempo.
     *
     * @param factor The Pitch to set.
     */
    public void setPitchFactor(double factor) {
        // One clamped value drives both WSOLA and the rate processor, so it is clamped by
        // minFactor alone. That only holds when both floors are equal, and the check is exact
        // double equality.
        Assertion.assertTrue(minFactor == minTempo,
                "Pitch filter must have same factor and temp");
        double definedFactor = Math.max(factor, minFactor);
        wsboa.setParameters(
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        definedFactor, audioMediaFormat.sampleRate));
        rateProcessor.setFactor(definedFactor);
    }

    /**
     * Set the pitch and tempo of the audio, not lower than minFactor and minTempo.
     *
     * @param tempo  The tempo to set to.
     * @param factor The Pitch to set to.
     */
    public void setPitchTempoAndFactor(double tempo, double factor) {
        // Each value is clamped by its own floor. For example, tempo 0.2 and factor 0.2 with
        // minTempo 0.5 and minFactor 0.8 become 0.5 and 0.8.
        double definedTempo = Math.max(tempo, minTempo);
        double definedFactor = Math.max(factor, minFactor);
        wsboa.setParameters(
                WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(
                        definedTempo, audioMediaFormat.sampleRate));
        rateProcessor.setFactor(definedFactor);
    }

}
