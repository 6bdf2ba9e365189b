/*
 * Maps PCM sample bytes to floats and back through one of two private subclasses, picked by
 * getConverter from sample size, signedness and byte order. Reading divides by the magnitude of
 * the most negative sample, and writing multiplies by it, rounds and clamps to the sample range. A
 * caller gets a converter once and then calls either direction as often as needed.
 */
package ixlevel.audio.processing.utils;

import ixlevel.audio.AudioMediaFormat;

/**
 * Converts PCM bytes to floats in -1..1 and back. 8-bit samples are unsigned (WAV) or signed,
 * 16-bit samples are signed in either byte order. Floats outside -1..1 saturate at the largest
 * sample value instead of wrapping around.
 */
public abstract class AudioFloatConverter {

    public static AudioFloatConverter getConverter(AudioMediaFormat format) {
        return getConverter(format.bitsPerSample, format.signed, format.bigEndian);
    }

    /**
     * Only 8 and 16 bits are accepted. Byte order matters only for 16 bits and signedness only for
     * 8 bits, where unsigned data gets 128 as its zero.
     */
    public static AudioFloatConverter getConverter(short bitsPerSample, boolean signed, boolean bigEndian) {
        if (bitsPerSample == 8) {
            return new Pcm8(signed ? 0 : 128);
        } else if (bitsPerSample == 16) {
            return new Pcm16(bigEndian);
        }
        throw new IllegalArgumentException("Unsupported PCM format: " + bitsPerSample + " bits");
    }

    public void toFloatArray(byte[] in, float[] out, int outSampleCount) {
        toFloatArray(in, 0, out, 0, outSampleCount);
    }

    /**
     * The input offset counts bytes and the output offset counts samples; each of the
     * outSampleCount samples reads one or two bytes.
     */
    public abstract void toFloatArray(byte[] in, int inByteOffset, float[] out, int outSampleOffset, int outSampleCount);

    public void toByteArray(float[] in, byte[] out) {
        toByteArray(in, in.length, out);
    }

    /**
     * Both implementations write from byte 0 of out.
     */
    public abstract void toByteArray(float[] in, int inSampleCount, byte[] out);

    private static final class Pcm8 extends AudioFloatConverter {
        private final int zero;

        Pcm8(int zero) {
            this.zero = zero;
        }

        @Override
        public void toFloatArray(byte[] in, int inByteOffset, float[] out, int outSampleOffset, int outSampleCount) {
            for (int i = 0; i < outSampleCount; i++) {
                // A signed byte is used as is; an unsigned one is masked to 0..255 and shifted
                // down by 128, so 0x80 gives 0 and 0xFF gives 127/128.
                out[outSampleOffset + i] = (((zero == 0 ? in[inByteOffset + i] : in[inByteOffset + i] & 0xff)) - zero) / 128f;
            }
        }

        @Override
        public void toByteArray(float[] in, int inSampleCount, byte[] out) {
            for (int i = 0; i < inSampleCount; i++) {
                final int value = Math.max(-128, Math.min(127, Math.round(in[i] * 128f)));
                // Adding 128 moves -128..127 to 0..255 for unsigned data, and the cast keeps the
                // low 8 bits.
                out[i] = (byte) (value + zero);
            }
        }
    }

    private static final class Pcm16 extends AudioFloatConverter {
        private final boolean bigEndian;

        Pcm16(boolean bigEndian) {
            this.bigEndian = bigEndian;
        }

        @Override
        public void toFloatArray(byte[] in, int inByteOffset, float[] out, int outSampleOffset, int outSampleCount) {
            int b = inByteOffset;
            for (int i = 0; i < outSampleCount; i++, b += 2) {
                // The high byte keeps its sign and the low byte is masked, so big-endian 0xFF 0xFE
                // gives -2.
                final int value = bigEndian ? (in[b] << 8) | (in[b + 1] & 0xff) : (in[b + 1] << 8) | (in[b] & 0xff);
                out[outSampleOffset + i] = value / 32768f;
            }
        }

        @Override
        public void toByteArray(float[] in, int inSampleCount, byte[] out) {
            int b = 0;
            for (int i = 0; i < inSampleCount; i++, b += 2) {
                final int value = Math.max(-32768, Math.min(32767, Math.round(in[i] * 32768f)));
                // Writes the low byte, then the high byte, at the positions the byte order gives
                // them.
                out[bigEndian ? b + 1 : b] = (byte) value;
                out[bigEndian ? b : b + 1] = (byte) (value >> 8);
            }
        }
    }
}
