package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

/**
 * Encodes the input to AAC at outputPath in the given C.EncodingFormats format (ADTS or MP4).
 * Playback is always off and saving is always on.
 */
public class AudioEncoder extends AudioFilter {

    private AudioEncoder(String inputPath, String outputPath, int encodingFormat)
            throws IOException, UnsupportedFormatException {

        super(false, true, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Encodes audio to file.
         */
        maybeEnableSaveToFile(encodingFormat);

        audioThread = new Thread(audioDispatcher);

    }

    public static AudioEncoder createFilter(String inputPath, String outputPath, int encodingFormat)
            throws IOException, UnsupportedFormatException {
        return new AudioEncoder(inputPath, outputPath, encodingFormat);
    }

}
