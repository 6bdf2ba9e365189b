/*
 * Plays an audio source without changing it: the dispatcher gets no processing stages, only
 * playback. The input can come from an asset file descriptor or from a file path. Unlike the
 * processing filters, it does not enable overshoot protection.
 */
package ixlevel.audio.processing.filter;

import android.content.res.AssetFileDescriptor;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

public class PlaybackFilter extends AudioFilter {

    private PlaybackFilter(@NonNull AssetFileDescriptor fd)
            throws IOException, UnsupportedFormatException {

        // The flags are fixed: always play, never save, no output path.
        super(true, false, null);

        audioDispatcher = AudioDispatcher.fromAssetFileDescriptor(fd);

        /*
         * Playback only.
         */
        maybeEnablePlayback();

        // Created but not started.
        audioThread = new Thread(audioDispatcher);

    }

    private PlaybackFilter(String inputPath)
            throws IOException, UnsupportedFormatException {

        super(true, false, null);

        audioDispatcher = AudioDispatcher.fromFile(new File(inputPath));

        /*
         * Playback only.
         */
        maybeEnablePlayback();

        audioThread = new Thread(audioDispatcher);

    }

    /**
     * Overloads are chosen by argument type; a bare null literal would make the call ambiguous and
     * fail to compile.
     */
    public static PlaybackFilter createFilter(@NonNull AssetFileDescriptor fd)
            throws IOException, UnsupportedFormatException {
        return new PlaybackFilter(fd);
    }

    public static PlaybackFilter createFilter(String inputFilePath)
            throws IOException, UnsupportedFormatException {
        return new PlaybackFilter(inputFilePath);
    }

}
