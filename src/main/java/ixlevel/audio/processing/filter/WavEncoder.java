/*
 * Copies a file's audio to an output file encoded as PCM WAV, with no processing stages. Playback
 * is always off and saving is always on, with overshoot protection enabled.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class WavEncoder extends AudioFilter {

    private WavEncoder(String inputPath, String outputPath)
            throws IOException, UnsupportedFormatException {

        // Hard-wires playback off and saving on to the given outputPath.
        super(false, true, outputPath);

        // The dispatcher gets no processors apart from those added by the protection and save
        // hooks.
        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Saves audio to file.
         */
        maybeEnableSaveToFile(C.EncodingFormats.ENCODING_PCM_WAV);

        // Created but not started.
        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Takes no flags; the input and output paths are the only inputs.
     */
    public static WavEncoder createFilter(String inputPath, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new WavEncoder(inputPath, outputPath);
    }

}
