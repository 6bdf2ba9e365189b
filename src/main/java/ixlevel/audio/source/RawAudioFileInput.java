/*
 * Reads uncompressed PCM straight from a file, with no decoding. getMediaFormat parses the format
 * from the stream the first time and caches it. seekTo relies on that cached format, so
 * getMediaFormat must be called before seeking.
 */
package ixlevel.audio.source;

import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class RawAudioFileInput implements RawAudioInput {
    private RandomAccessFileInputStream inputStream;
    private AudioMediaFormat audioMediaFormat;

    public RawAudioFileInput(RandomAccessFileInputStream is) {
        this.inputStream = is;
    }

    @Override
    public void close() {
        StreamUtils.closeQuietly(inputStream);
    }

    @Override
    public AudioMediaFormat getMediaFormat() throws IOException {
        if (audioMediaFormat != null) {
            return audioMediaFormat;
        }
        audioMediaFormat = AudioMediaFormat.extractAudioMediaFormat(inputStream);
        return this.audioMediaFormat;
    }

    @Override
    public int read(byte[] target, int offset, int size) throws IOException {
        // Raw file bytes, -1 at end of file.
        return inputStream.read(target, offset, size);
    }

    @Override
    public int seekTo(long timeMillis) throws IOException {
        if (this.audioMediaFormat == null) {
            L.e("calling seek to when media format is unknown");
        }
        // Time becomes bytes and is rounded down to a whole frame, e.g. 10 ms at 11025 Hz stereo
        // 16-bit gives 441, and 441 % 4 = 1 leaves 440.
        int numberBytesInTimeInterval = (int) (timeMillis * this.audioMediaFormat.numberOfChannels * this.audioMediaFormat.sampleRate * this.audioMediaFormat.bitsPerSample / 8 / 1000);
        int bytesPerFrame = this.audioMediaFormat.bitsPerSample * this.audioMediaFormat.numberOfChannels / 8;
        int position = numberBytesInTimeInterval - (numberBytesInTimeInterval % bytesPerFrame);
        // skip the header, if any
        position = audioMediaFormat.headerSize == AudioMediaFormat.UNKNOWN ? position : position + audioMediaFormat.headerSize;
        // The seek is capped at file length; the returned position is counted from the payload
        // start, as the dispatcher's byte position and DecodingAudioInput's are.
        position = Math.min(position, (int) inputStream.getLength());
        inputStream.seek(position);
        // A negative header size counts as 0 here; with a 44-byte header, a position of 484
        // returns 440.
        return position - Math.max(audioMediaFormat.headerSize, 0);
    }

    /**
     * No format changes arise here, so the listener is not stored.
     */
    @Override
    public void setListener(Listener listener) {
    }
}
