/*
 * Converts each chunk's float samples to PCM bytes with the current format's converter and streams
 * them into an Android AudioTrack. Construction and format changes both build the track through
 * initAudioTrack. releaseAudioTrack hands the old track to a background thread, and the condition
 * variable makes the next initAudioTrack wait until that release has finished. The track, byte
 * buffer, format and converter are instance state shared by process, finish and
 * onAudioFormatChanged.
 */
package ixlevel.audio.processing.processors;

import static android.media.AudioFormat.CHANNEL_OUT_MONO;
import static android.media.AudioFormat.CHANNEL_OUT_STEREO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static android.media.AudioFormat.ENCODING_PCM_8BIT;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.ConditionVariable;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.log.L;

/**
 * Plays back audio chunks.
 */
public class PlaybackProcessor implements AudioProcessor {
    private AudioTrack audioTrack;
    /**
     * Starts open so the first initAudioTrack does not block; it is closed while a release thread
     * runs and reopened in that thread's finally block even if release throws.
     */
    private final ConditionVariable audioTrackReleasingConditionVariable = new ConditionVariable(true);
    /**
     * Scratch buffer reused across chunks and reallocated only when the byte size needed by
     * process changes.
     */
    private byte[] audioSampleBytes;
    private AudioMediaFormat audioMediaFormat;
    private AudioFloatConverter converter;

    public PlaybackProcessor(AudioMediaFormat pAudioMediaFormat) {
        audioMediaFormat = pAudioMediaFormat;
        converter = AudioFloatConverter.getConverter(pAudioMediaFormat);
        initAudioTrack();
    }

    private void initAudioTrack() {
        // wait until a previous used AudioTrack is released
        audioTrackReleasingConditionVariable.block();

        // Any channel count other than 1 maps to stereo, and any bit depth other than 8 maps to
        // 16-bit PCM.
        int androidChannelConfig = audioMediaFormat.numberOfChannels == 1 ? CHANNEL_OUT_MONO : CHANNEL_OUT_STEREO;
        int audioFormatBitsPerSample = audioMediaFormat.bitsPerSample == 8 ? ENCODING_PCM_8BIT : ENCODING_PCM_16BIT;
        // The minimum size reported for this rate, channel layout and encoding is used directly as
        // the track's buffer size.
        int minBufferSize = AudioTrack.getMinBufferSize(audioMediaFormat.sampleRate,
                androidChannelConfig,
                audioFormatBitsPerSample);

        if (audioTrack != null &&
                androidChannelConfig == audioTrack.getChannelConfiguration() &&
                audioFormatBitsPerSample == audioTrack.getAudioFormat() &&
                audioMediaFormat.sampleRate == audioTrack.getSampleRate()) {
            // can reuse the audioTrack if channel config, bitsPerSample, and sampleRate are all equal
            return;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                audioMediaFormat.sampleRate,
                androidChannelConfig,
                audioFormatBitsPerSample,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        // A track that failed to initialize is released and dropped, so audioTrack stays null and
        // process skips writing until a later initAudioTrack succeeds.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            try {
                audioTrack.release();
            } catch (Exception e) {
            } finally {
                audioTrack = null;
            }
            L.e(this, "AudioTrack creation error");
        } else {
            // The track is started at once in streaming mode, so each write from process goes
            // straight to playback.
            audioTrack.play();
        }
    }

    private void releaseAudioTrack() {
        if (audioTrack == null) return;
        // Pausing here stops the sound immediately instead of when the background thread gets
        // round to the release.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.pause();
        }
        // The field is cleared before the thread starts so no later write reaches the released
        // track; the thread only holds this local copy.
        final AudioTrack toRelease = audioTrack;
        audioTrack = null;
        // Closed before the thread starts, so an initAudioTrack called right after this method
        // blocks until the release completes.
        audioTrackReleasingConditionVariable.close();
        new Thread() {
            @Override
            public void run() {
                try {
                    toRelease.release();
                } finally {
                    audioTrackReleasingConditionVariable.open();
                }
            }
        }.start();
    }

    @Override
    public void finish() {
        releaseAudioTrack();
    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat pAudioMediaFormat) {
        L.d("xxx: onAudioFormatChanged");
        audioMediaFormat = pAudioMediaFormat;
        converter = AudioFloatConverter.getConverter(pAudioMediaFormat);
        // The release must come first: initAudioTrack then blocks on the condition variable until
        // the old track is fully released, and builds a new track from the new format.
        releaseAudioTrack();
        //New audiotrack created with new audio format
        initAudioTrack();
    }

    @Override
    public boolean process(AudioChunk pAudioChunk) {

        // The buffer covers the whole sample array, not just the valid samples, e.g. 2048 floats
        // at 16 bits need 4096 bytes.
        if (audioSampleBytes == null ||
                audioSampleBytes.length != pAudioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8) {
            audioSampleBytes = new byte[pAudioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8];
        }
        converter.toByteArray(pAudioChunk.audioSamples, pAudioChunk.numberOfAudioSamples, audioSampleBytes);
        // Only the valid samples are written, without the overlap at the front, e.g. 1024 valid
        // samples with overlap 256 at 16 bits give start 512 and length 2048 - 512 = 1536.
        int sampleStart = pAudioChunk.audioSampleOverlap * audioMediaFormat.bitsPerSample / 8;
        int sampleLength = pAudioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8 - sampleStart;
        // No track after a failed initialization or after finish: the chunk is not played.
        if (audioTrack != null) {
            audioTrack.write(audioSampleBytes, sampleStart, sampleLength);
        }

        return false;
    }

}
