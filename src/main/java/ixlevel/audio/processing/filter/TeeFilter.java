/*
 * Reads a file, registers a single TeeProcessor built from the input format, and optionally plays
 * the audio. It uses the one-argument base constructor and never enables saving or overshoot
 * protection.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.TeeProcessor;

public class TeeFilter extends AudioFilter {

    private TeeFilter(String inputPath, boolean play)
            throws IOException, UnsupportedFormatException {

        // Only the play flag is passed, so no save path is set up.
        super(play);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        // The TeeProcessor is given the input format read from the dispatcher.
        TeeProcessor teeProcessor = new TeeProcessor(audioDispatcher.getInputRawAudioFormat());
        audioDispatcher.addAudioProcessor(teeProcessor);

        maybeEnablePlayback();

        // Created but not started.
        audioThread = new Thread(audioDispatcher);

    }

    public static TeeFilter createFilter(String inputPath, boolean play)
            throws IOException, UnsupportedFormatException {
        return new TeeFilter(inputPath, play);
    }

}
