/*
 * Reads a file and changes its rate with a single rate processor, with optional playback and
 * saving. The processor is kept in a field so setFactor can retune it after construction. The
 * constructor registers the stage, enables overshoot protection, calls the playback and save
 * hooks, and creates the dispatcher thread without starting it.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.RateProcessor;

public class RateFilter extends AudioFilter {

    /**
     * Kept so that setFactor can reach the processor that was registered on the dispatcher.
     */
    private RateProcessor rateProcessor;

    /**
     * Delegates with saving disabled and a null output path.
     */
    private RateFilter(String inputPath, double factor, boolean play)
            throws IOException, UnsupportedFormatException {
        this(inputPath, factor, play, false, null);
    }

    private RateFilter(String inputPath, double factor, boolean play, boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {

        // The base class stores the play and save choices that the hooks below read.
        super(play, save, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Change sample rate.
         */
        rateProcessor = new RateProcessor(factor, true);
        // The only processing stage; the factor is passed unchanged, with no minimum applied.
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
        // Called after the rate stage is registered.
        maybeEnableSaveToFile();

        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Defaults to playback on, saving off and no output path.
     */
    public static RateFilter createFilter(String inputPath, double factor)
            throws IOException, UnsupportedFormatException {
        return createFilter(inputPath, factor, true, false, null);
    }

    public static RateFilter createFilter(String inputPath, double factor, boolean play,
                                          boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new RateFilter(inputPath, factor, play, save, outputPath);
    }

    /**
     * Updates the existing processor instead of rebuilding the chain; the value is not checked.
     */
    public void setFactor(double factor) {
        rateProcessor.setFactor(factor);
    }

}
