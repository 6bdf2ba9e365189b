/*
 * For each chunk, converts the float samples back to bytes with the current format's converter and
 * asserts that they match the chunk's own byte array over the valid-sample length. A format change
 * replaces the format and converter. The chunk is left unmodified, finish does nothing, and
 * process returns false.
 */
package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;

/**
 * Checks that converting the chunk's samples back to bytes reproduces the chunk's original bytes.
 */
public class TeeProcessor implements AudioProcessor {
    private AudioMediaFormat audioMediaFormat;
    private byte[] audioSampleBytes;
    private AudioFloatConverter converter;

    public TeeProcessor(AudioMediaFormat pAudioMediaFormat) {
        audioMediaFormat = pAudioMediaFormat;
        converter = AudioFloatConverter.getConverter(pAudioMediaFormat);
    }

    /**
     * Compares only the first length bytes. It returns false with the three lengths logged when
     * either array is shorter, or at the first mismatch with its index and both values logged.
     */
    private boolean bytesEquals(byte[] converted, byte[] previous, int length) {
        if (converted.length < length || previous.length < length) {
            L.d(this, converted.length + ":" + previous.length + ":" + length);
            return false;
        }
        boolean bytesEqual = true;
        for (int i = 0; i < length; i++) {
            if (converted[i] != previous[i]) {
                L.d(this, i + ":" + converted[i] + ":" + previous[i]);
                bytesEqual = false;
                break;
            }
        }
        if (bytesEqual) L.d(this, length + " bytes equal");
        return bytesEqual;
    }

    @Override
    public boolean process(AudioChunk pAudioChunk) {
        // The scratch buffer is sized from the full array, e.g. 1024 floats at 8 bits give 1024
        // bytes. The comparison below covers only the valid samples, e.g. 1000 samples at 16 bits
        // compare 2000 bytes.
        if (audioSampleBytes == null ||
                audioSampleBytes.length != pAudioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8) {
            audioSampleBytes = new byte[pAudioChunk.audioSamples.length * audioMediaFormat.bitsPerSample / 8];
        }
        converter.toByteArray(pAudioChunk.audioSamples, pAudioChunk.numberOfAudioSamples, audioSampleBytes);
        Assertion.assertTrue(bytesEquals(audioSampleBytes, pAudioChunk.audioSampleBytes, pAudioChunk.numberOfAudioSamples * audioMediaFormat.bitsPerSample / 8));
        return false;
    }

    @Override
    public void finish() {

    }

    @Override
    public void onAudioFormatChanged(AudioMediaFormat pAudioMediaFormat) {
        audioMediaFormat = pAudioMediaFormat;
        converter = AudioFloatConverter.getConverter(audioMediaFormat);
    }

}
