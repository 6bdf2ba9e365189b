package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.WaveformSimilarityBasedOverlapAdd;

/**
 * WsboaFilter represents a filter that can change the tempo of audio on the fly
 */
public final class WsboaFilter extends AudioFilter {

    /**
     * Floor for the tempo; the constructor and setTempo raise any lower value to it. With minTempo
     * 0.5, a request of 0.25 becomes 0.5, while 2.0 passes unchanged.
     */
    private final double minTempo;
    /**
     * Kept so setTempo can rebuild the WSOLA parameters with the input's sample rate.
     */
    private final AudioMediaFormat audioMediaFormat;
    private final WaveformSimilarityBasedOverlapAdd wsboa;

    /**
     * Create a WsboaFilter that can change the tempo of audio on the fly.
     *
     * @param inputPath  The path to wav input.
     * @param tempo      the tempo to change the file to.
     * @param minTempo   the minimum tempo to support
     * @param play       if playing audio while filtering
     * @param save       if saving audio to file while filtering
     * @param outputPath output path of wav file
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    private WsboaFilter(@NonNull String inputPath, double tempo, double minTempo, boolean play,
                        boolean save, @Nullable String outputPath)
            throws IOException, UnsupportedFormatException {

        super(play, save, outputPath);
        this.minTempo = minTempo;

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        audioMediaFormat = audioDispatcher.getInputRawAudioFormat();

        /*
         * Time stretching using Waveform Similarity Based OverlapAdd (WSOLA)
         */
        double definedTempo = Math.max(minTempo, tempo);
        // Uses slowdownDefaults, not the speechDefaults of the pitch filters. setTempo must use
        // the same preset, so the parameters stay consistent when the tempo changes.
        WaveformSimilarityBasedOverlapAdd.Parameters parameters =
                WaveformSimilarityBasedOverlapAdd.Parameters.slowdownDefaults(
                        definedTempo, audioMediaFormat.sampleRate
                );
        wsboa = new WaveformSimilarityBasedOverlapAdd(parameters);
        wsboa.setDispatcher(audioDispatcher);
        // No rate processor follows, so the stretch is not resampled away: the duration changes
        // while WSOLA keeps the pitch.
        audioDispatcher.addAudioProcessor(wsboa);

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
     * Create a WSOLA filter that can change the tempo of audio on the fly.
     *
     * @param inputPath The path to wav input.
     * @param tempo     the tempo to change the file to.
     * @param minTempo  the minimum tempo to support
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    public static WsboaFilter createFilter(@NonNull String inputPath,
                                           double tempo,
                                           double minTempo)
            throws IOException, UnsupportedFormatException {
        return createFilter(inputPath, tempo, minTempo, true, false, null);
    }

    /**
     * Create a WSOLA filter that can change the tempo of audio on the fly, playback and save to file.
     *
     * @param inputPath  The path to wav input.
     * @param tempo      the tempo to change the file to.
     * @param minTempo   the minimum tempo to support
     * @param play       if playing audio while filtering
     * @param save       if saving audio to file while filtering
     * @param outputPath output path of wav file
     *
     * @throws IOException                if the input cannot be read
     * @throws UnsupportedFormatException if the input format is not supported
     */
    public static WsboaFilter createFilter(@NonNull String inputPath,
                                           double tempo, double minTempo,
                                           boolean play,
                                           boolean save,
                                           @Nullable String outputPath)
            throws IOException, UnsupportedFormatException {
        return new WsboaFilter(inputPath, tempo, minTempo, play, save, outputPath);
    }

    /**
     * Update the tempo, not lower than minTempo.
     *
     * @param tempo The tempo to change to.
     */
    public void setTempo(double tempo) {
        // The argument order in Math.max does not change the result; a NaN tempo still yields NaN.
        double definedTempo = Math.max(minTempo, tempo);
        wsboa.setParameters(
                WaveformSimilarityBasedOverlapAdd.Parameters.slowdownDefaults(
                        definedTempo, audioMediaFormat.sampleRate));
    }
}
