package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.MultiChannelToMonoProcessor;

/**
 * Writes the input to outputPath as a mono WAV, each frame the mean of its channels. Playback is
 * always off, since the player would expect the input's channel count.
 */
public class MonoWavEncoder extends AudioFilter {

    private MonoWavEncoder(String inputPath, String outputPath)
            throws IOException, UnsupportedFormatException {

        super(false, true, outputPath);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Downmix to one channel before the writer, which only writes a mono header.
         */
        audioDispatcher.addAudioProcessor(
                new MultiChannelToMonoProcessor(audioDispatcher.getInputChannelCount(), true));

        /*
         * Enable overshoot protection to prevent the audio from "wrapping around"
         * (distortion).
         */
        enableOvershootProtection();

        /*
         * Saves audio to file.
         */
        maybeEnableSaveToFile(C.EncodingFormats.ENCODING_PCM_WAV_MONO);

        audioThread = new Thread(audioDispatcher);

    }

    public static MonoWavEncoder createFilter(String inputPath, String outputPath)
            throws IOException, UnsupportedFormatException {
        return new MonoWavEncoder(inputPath, outputPath);
    }

}
