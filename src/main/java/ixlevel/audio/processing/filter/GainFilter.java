/*
 * Reads the input file through a dispatcher and scales every chunk by a gain factor, then adds
 * overshoot protection and, as the flags ask, playback and file output. The gain processor is kept
 * in a field so setGainFactor can change the volume after construction. The thread wrapping the
 * dispatcher is created last and is not started here.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.GainProcessor;

/**
 * Processor chain in order: gain, overshoot protection, then optional playback and file output.
 */
public class GainFilter extends AudioFilter {

    private GainProcessor gainProcessor;

    private GainFilter(String inputPath, double gain, boolean play, boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {

        super(play, save, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Change the volume.
         */
        gainProcessor = new GainProcessor(gain);
        // Registered before overshoot protection is enabled, so the chain keeps gain first.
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
        maybeEnableSaveToFile();

        // Created only after every processor has been added to the dispatcher.
        audioThread = new Thread(audioDispatcher);

    }

    public static GainFilter createFilter(String inputPath, double gain)
            throws IOException, UnsupportedFormatException {
        // Defaults to playing the result and saving nothing, so no output path is needed.
        return createFilter(inputPath, gain, true, false, null);
    }

    public static GainFilter createFilter(String inputPath, double gain, boolean play,
                                          boolean save, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new GainFilter(inputPath, gain, play, save, outputPath);
    }

    public void setGainFactor(double gainFactor) {
        // gainProcessor is set in the constructor, so it is never null here.
        gainProcessor.setGainFactor(gainFactor);
    }

}
