/*
 * Shared contract for PCM sources: format, read, a time seek that returns a byte position, close,
 * and format-change notification.
 */
package ixlevel.audio.source;

import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;

public interface RawAudioInput {
    AudioMediaFormat getMediaFormat() throws IOException;

    void close();

    int read(byte[] target, int offset, int size) throws IOException;

    int seekTo(long timeMillis) throws IOException;

    void setListener(Listener listener);

    public interface Listener {
        void onAudioFormatChanged();
    }
}
