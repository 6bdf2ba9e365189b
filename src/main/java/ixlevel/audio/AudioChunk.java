/*
 * Plain holder of public fields with no behavior; callers set and read each field directly.
 */
package ixlevel.audio;

public class AudioChunk {
    public byte[] audioSampleBytes;
    public float[] audioSamples;
    public int numberOfAudioSamples;
    public int audioSampleOverlap;
    public int firstSampleBytePosition;
}
