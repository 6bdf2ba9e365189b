/*
 * Runs the audio filters end to end on short generated 400 Hz sine tones at 8 kHz and checks the
 * channel count, duration, RMS level and frequency of each result. apply builds a filter from a
 * numeric code through FilterUtils. run then configures it: editor codes go through
 * adjustAudioFilter, and others through scaleAudioFilter, which reads factors[0] and factors[1],
 * so a non-editor code needs at least two factors. run then starts the filter, polls until it
 * stops and joins its audio thread before reading the output. Other tests call PlaybackProcessor,
 * MultiChannelToMonoProcessor, EchoProcessor and WaveMerger directly, or use Robolectric's
 * MediaCodec and MediaExtractor shadows for encoding and mixing. Each test writes into its own
 * temporary folder, so names like in.wav are reused without clashing.
 */
package ixlevel.audio.processing.filter;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import ixlevel.TestSupport;
import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.WaveMerger;
import ixlevel.audio.processing.processors.EchoProcessor;
import ixlevel.audio.processing.processors.MultiChannelToMonoProcessor;
import ixlevel.audio.processing.processors.PlaybackProcessor;
import ixlevel.media.audiorecorder.FilterUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each filter code on a test tone the way AudioBackgroundProcessingService runs a command:
 * create with an output path, adjust or scale, start, wait until stopped; then measures the WAV.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterCommandTest {
    /**
     * At this rate one second of mono 16-bit audio is 16000 bytes, which the byte counts in
     * mergeJoinsFiles and encodesToAacInMp4 rely on.
     */
    private static final int RATE = 8000;

    /**
     * JUnit makes a fresh folder for every test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * At 8000 Hz a 400 Hz tone has 20 samples per period, so frequency counts one rising crossing
     * every 20 samples.
     */
    private String tone(String name, int channels, double seconds, double amplitude) throws Exception {
        return TestSupport.writeWav(new File(folder.getRoot(), name), RATE, channels, seconds, 400, amplitude).getPath();
    }

    private TestSupport.Wav apply(int code, String input, float... factors) throws Exception {
        // The code is part of the name, so two filters applied in one test, such as 9 and 14 on
        // the same input, do not overwrite each other.
        final String out = new File(folder.getRoot(), "out" + code + ".wav").getPath();
        return run(FilterUtils.createAudioFilter(input, out, code), code, out, factors);
    }

    private TestSupport.Wav run(AudioFilter filter, int code, String out, float... factors) throws Exception {
        // Codes that are not editor filters take two scale factors, so calls like apply(9, stereo)
        // with no factors only work because code 9 goes through the editor branch.
        if (FilterUtils.editorFilter(code)) {
            FilterUtils.adjustAudioFilter(filter, code, factors);
        } else {
            FilterUtils.scaleAudioFilter(filter, code, factors[0], factors[1]);
        }
        filter.start(10);
        // Polls every 10 ms with no time limit, so a filter that never reports stopped hangs the
        // test.
        while (!filter.isStopped()) {
            Thread.sleep(10);
        }
        // The writer completes its header right after the stop.
        filter.audioThread.join();
        // Any exception the filter kept fails the test here, before the output is read.
        assertNull(filter.getException());
        // Encoding tests pass null, because their output is not a WAV; they check the filter and
        // the file themselves.
        return out == null ? null : TestSupport.readWav(new File(out));
    }

    private static double seconds(TestSupport.Wav wav) {
        // Samples are interleaved, so dividing by channels gives frames and then by the rate gives
        // seconds: 24000 stereo samples at 8000 Hz is 1.5 s.
        return (double) wav.samples.length / wav.channels / wav.sampleRate;
    }

    private static double level(TestSupport.Wav wav, double from, double to) {
        // Seconds become sample indices through rate times channels, so a stereo window covers
        // both channels: 0.5 to 3.5 s at 8000 Hz stereo is indices 8000 to 56000.
        final int perSecond = wav.sampleRate * wav.channels;
        return TestSupport.rms(wav.samples, (int) (from * perSecond), (int) (to * perSecond));
    }

    /** Tone frequency of a mono WAV from its rising zero crossings. */
    private static double frequency(TestSupport.Wav wav) {
        int crossings = 0;
        for (int i = 1; i < wav.samples.length; i++) {
            // A negative sample followed by a non-negative one marks one period, so 2 s of a 200
            // Hz tone gives about 400 crossings, which divided by 2 s is 200 Hz. This only holds
            // for mono, since interleaved channels would break the sequence.
            if (wav.samples[i - 1] < 0 && wav.samples[i] >= 0) {
                crossings++;
            }
        }
        return crossings / seconds(wav);
    }

    @Test
    public void convertsToWavAndToMonoWav() throws Exception {
        final String stereo = tone("stereo.wav", 2, 1.5, 0.5);
        final TestSupport.Wav wav = apply(9, stereo);
        assertEquals(2, wav.channels);
        assertEquals(1.5, seconds(wav), 0.001);
        final TestSupport.Wav mono = apply(14, stereo);
        assertEquals(1, mono.channels);
        assertEquals(1.5, seconds(mono), 0.001);
        // A sine's RMS is its peak over root two, so amplitude 0.5 gives about 0.354; both
        // channels carry the same tone, so the mono result must keep that level.
        assertEquals(0.5 / Math.sqrt(2), level(mono, 0, 1.5), 0.01);
    }

    @Test
    public void paceStretchesStereoWithoutMixingChannels() throws Exception {
        // Code 6 with factor 5 is expected to double the length: 2 s of stereo in, 4 s out.
        final TestSupport.Wav wav = apply(6, tone("in.wav", 2, 2, 0.5), 5);
        assertEquals(2, wav.channels);
        assertEquals(4, seconds(wav), 0.1);
        // The window skips the first and last half second, so ramps at the edges do not skew the
        // level.
        assertEquals(0.5 / Math.sqrt(2), level(wav, 0.5, 3.5), 0.03);
        // Samples alternate left and right, so i and i + 1 are one frame; both channels start
        // identical, so any mixing or offset between them shows up as a mismatch.
        for (int i = 0; i < wav.samples.length; i += 2) {
            assertEquals(wav.samples[i], wav.samples[i + 1]);
        }
    }

    @Test
    public void resampleChangesLengthByFactor() throws Exception {
        // Code 7 with factor 50 is expected to double the length here: 1.3 s becomes 2.6 s, within
        // 0.02 s.
        final TestSupport.Wav wav = apply(7, tone("in.wav", 1, 1.3, 0.5), 50);
        assertEquals(2.6, seconds(wav), 0.02);
    }

    @Test
    public void pitchKeepsLength() throws Exception {
        // Code 5 with the same factor 50 keeps the 2 s length but is expected to halve the tone
        // from 400 Hz to about 200 Hz.
        final TestSupport.Wav wav = apply(5, tone("in.wav", 1, 2, 0.5), 50);
        assertEquals(2, seconds(wav), 0.05);
        assertEquals(200, frequency(wav), 10);
    }

    @Test
    public void echoAddsDelayedRepeats() throws Exception {
        // 0.2 s is 80 whole periods of the tone, so the repeats add up: 0.2 / (1 - 0.5) at most.
        final TestSupport.Wav wav = apply(4, tone("in.wav", 1, 2, 0.2), 50, 4);
        // Echo does not lengthen the file; repeats past the end are cut.
        assertEquals(2, seconds(wav), 0.001);
        // Before the first repeat only the dry tone plays, so the first 0.15 s has the input
        // level, 0.2 over root two.
        assertEquals(0.2 / Math.sqrt(2), level(wav, 0, 0.15), 0.005);
        // By 1.5 s many repeats have added up, 0.2 + 0.1 + 0.05 + and so on, so the level nears
        // 0.4 over root two; the wider tolerance allows for the sum not being complete yet.
        assertEquals(0.4 / Math.sqrt(2), level(wav, 1.5, 2), 0.02);
    }

    @Test
    public void fadesInAndOut() throws Exception {
        // A recording of usual length and rate: 30 s of 44.1 kHz stereo.
        final String input = TestSupport.writeWav(new File(folder.getRoot(), "in.wav"), 44100, 2, 30, 400, 0.5).getPath();
        // Code 15 with factor 10 is a fade in: near silence in the first 0.05 s, and the full
        // level from 2 s on.
        final TestSupport.Wav in = apply(15, input, 10);
        assertTrue(level(in, 0, 0.05) < 0.02);
        assertEquals(0.5 / Math.sqrt(2), level(in, 2, 30), 0.01);
        // Code 16 mirrors it as a fade out: full level up to 28 s, near silence in the last 0.05
        // s.
        final TestSupport.Wav out = apply(16, input, 10);
        assertEquals(0.5 / Math.sqrt(2), level(out, 0, 28), 0.01);
        assertTrue(level(out, 29.95, 30) < 0.02);
    }

    @Test
    public void alienWahModulatesTone() throws Exception {
        // Code 17 with factor 50 on a steady tone of amplitude 0.2; the same length must come out.
        final TestSupport.Wav wav = apply(17, tone("in.wav", 1, 2, 0.2), 50);
        assertEquals(2, seconds(wav), 0.001);
        final double first = level(wav, 0.2, 0.3);
        double lowest = first, highest = first;
        // Compares the levels of 0.1 s windows from 0.2 to about 1.9 s, keeping the lowest and the
        // highest.
        for (double t = 0.3; t < 1.9; t += 0.1) {
            lowest = Math.min(lowest, level(wav, t, t + 0.1));
            highest = Math.max(highest, level(wav, t, t + 0.1));
        }
        // An unmodulated tone gives nearly equal levels in every window, so a spread of more than
        // 1.5 times shows modulation; the message prints the range on failure.
        assertTrue(lowest + " .. " + highest, highest > 1.5 * lowest);
    }

    @Test
    public void pitchEchoPresetLowersPitch() throws Exception {
        // Preset 1013 with factors 1 and 1 is expected to keep the 2 s length and lower the 400 Hz
        // tone by 1.5 times, to about 267 Hz.
        final TestSupport.Wav wav = apply(1013, tone("in.wav", 1, 2, 0.3), 1, 1);
        assertEquals(2, seconds(wav), 0.05);
        assertEquals(400 / 1.5, frequency(wav), 10);
    }

    @Test
    public void encodesToAacInMp4() throws Exception {
        // The host's part: a device AAC encoder, here one that passes the PCM through.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        final File out = new File(folder.getRoot(), "out.m4a");
        final AudioFilter filter = FilterUtils.createAudioFilter(tone("in.wav", 1, 1.3, 0.5), out.getPath(), 10);
        // The output is an MP4 container, so run gets no WAV path to read back.
        run(filter, 10, null);
        // 1.3 s of input is reported as 1300 ms.
        assertEquals(1300, filter.getOutputDurationInMillis());
        // Passing PCM through unchanged means the file holds at least the raw samples: 1.3 s times
        // 8000 times 2 bytes is 20800 bytes.
        assertTrue(out.length() >= 1.3 * RATE * 2);
    }

    @Test
    public void mergeJoinsFiles() throws Exception {
        final String out = new File(folder.getRoot(), "merged.wav").getPath();
        final AudioFilter filter = FilterUtils.createMergeFilter(
                Arrays.asList(tone("a.wav", 1, 1, 0.5), tone("b.wav", 1, 0.7, 0.5)), out);
        // The progress runs over the bytes of both files.
        assertEquals(16000 + 11200, filter.getRawInputBytes());
        // 1 s plus 0.7 s gives 1.7 s in one file.
        assertEquals(1.7, seconds(run(filter, 1, out)), 0.001);
    }

    @Test
    public void encodingAnEmptyRecordingFinishesTheFile() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A zero-second tone is a WAV with a header and no samples.
        final AudioFilter filter = FilterUtils.createAudioFilter(tone("empty.wav", 1, 0, 0.5),
                new File(folder.getRoot(), "empty.m4a").getPath(), 10);
        final Throwable[] thrown = new Throwable[1];
        // An exception on the audio thread would not reach the test thread; this handler keeps it,
        // so assertNull can see it.
        filter.audioThread.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        run(filter, 10, null);
        assertNull(thrown[0]);
        // No samples means a reported duration of 0 ms.
        assertEquals(0, filter.getOutputDurationInMillis());
    }

    @Test
    public void playbackSkipsAChunkAfterFinish() {
        final AudioMediaFormat.Builder format = new AudioMediaFormat.Builder();
        format.sampleRate = RATE;
        format.numberOfChannels = 1;
        format.bitsPerSample = 16;
        format.signed = true;
        final PlaybackProcessor playback = new PlaybackProcessor(format.build());
        // finish is called before any chunk arrives, so the next chunk is expected to be refused
        // with false.
        playback.finish();
        final AudioChunk chunk = new AudioChunk();
        chunk.audioSamples = new float[256];
        chunk.numberOfAudioSamples = 256;
        assertFalse(playback.process(chunk));
    }

    @Test
    public void firstChannelDownmixDropsAPartialFrame() {
        final AudioChunk chunk = new AudioChunk();
        // Five samples for two channels make two whole frames, 0.1 and 0.2, then 0.3 and 0.4, plus
        // a lone 0.5. The expected output is the first sample of each whole frame, and the lone
        // sample is dropped.
        chunk.audioSamples = new float[]{0.1f, 0.2f, 0.3f, 0.4f, 0.5f};
        chunk.numberOfAudioSamples = 5;
        new MultiChannelToMonoProcessor(2, false).process(chunk);
        assertArrayEquals(new float[]{0.1f, 0.3f}, chunk.audioSamples, 0f);
    }

    @Test
    public void echoSkipsSamplesPastTheValidCount() {
        // A one-second echo at 4 Hz: four samples. The rate processor hands on fewer samples than
        // its array holds; the two left over from an earlier chunk must not reach the echo.
        final EchoProcessor echo = new EchoProcessor(1, 0.5, 4);
        final AudioChunk chunk = new AudioChunk();
        chunk.audioSamples = new float[]{0.2f, 0.2f, 0.2f, 0.2f, 0.9f, 0.9f};
        // Only the first four samples are valid; the two 0.9 values are left over from an earlier
        // chunk.
        chunk.numberOfAudioSamples = 4;
        echo.process(chunk);
        // The second chunk is silence, so its output can only be the repeat of the first chunk.
        chunk.audioSamples = new float[6];
        echo.process(chunk);
        // Each repeat is the first chunk's 0.2 scaled to 0.1. Had the 0.9 values been taken into
        // the four-sample buffer, some of these would differ.
        assertArrayEquals(new float[]{0.1f, 0.1f, 0.1f, 0.1f}, Arrays.copyOf(chunk.audioSamples, 4), 1e-6f);
    }

    @Test
    public void waveMergerWritesOneHeaderOverStereoFiles() throws Exception {
        final File out = new File(folder.getRoot(), "joined.wav");
        // a merge saved again over the same name
        Files.write(out.toPath(), new byte[100]);
        // The merged file must replace the 100 bytes already there; leftover bytes would break the
        // exact length check below.
        new WaveMerger(tone("a.wav", 2, 1, 0.5), tone("b.wav", 2, 0.5, 0.5), out.getPath()).merge();
        final byte[] bytes = Files.readAllBytes(out.toPath());
        // Stereo 16-bit at 8000 Hz is 32000 bytes per second, so 1 s and 0.5 s give 32000 plus
        // 16000 bytes after one 44-byte header.
        assertEquals(44 + 32000 + 16000, bytes.length);
        // The RIFF size at offset 4 counts everything after its own 8-byte prefix.
        assertEquals(bytes.length - 8, ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        final TestSupport.Wav wav = TestSupport.readWav(out);
        assertEquals(2, wav.channels);
        assertEquals(1.5, seconds(wav), 0.001);

        try {
            // The constructor alone throws here; merge is never reached.
            new WaveMerger(tone("c.wav", 1, 1, 0.5), new File(folder.getRoot(), "gone.wav").getPath(), out.getPath());
            fail("a missing file must not be merged");
        } catch (IOException expected) {
            // the merge reports its failure
        }
        try {
            // The second file is written at 16000 Hz while the first is at 8000 Hz.
            new WaveMerger(tone("d.wav", 1, 1, 0.5), TestSupport.writeWav(new File(folder.getRoot(), "e.wav"),
                    2 * RATE, 1, 1, 400, 0.5).getPath(), out.getPath());
            fail("files of two rates must not be merged under one header");
        } catch (IOException expected) {
            // the merge reports its failure
        }
    }

    @Test
    public void mixWithAnEmptyBackgroundKeepsTheMainRecording() throws Exception {
        // the host's part: the device's extractor finds an audio track with no samples
        DataSource.setFileDescriptorTransform((fd, offset) -> "empty");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("empty"), MediaFormat.createAudioFormat("audio/raw", RATE, 1), new byte[0]);
        // The decoder passes the raw samples through unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        final String out = new File(folder.getRoot(), "mixed.wav").getPath();
        // The main tone is 1 s at amplitude 0.5; the background file holds no samples.
        final AudioFilter filter = FilterUtils.createMixFilter(tone("main.wav", 1, 1, 0.5), tone("empty.wav", 1, 0, 0.5), out);
        FilterUtils.adjustAudioFilter(filter, 2, 50);
        filter.start(10);
        // Joins with a 5 s limit instead of polling, so a mix that never ends fails the next
        // assertion instead of hanging the test.
        filter.audioThread.join(5000);
        assertTrue("the mix ends", filter.isStopped());
        // With code 2 and factor 50, the main tone comes out at half its level, 0.25 over root
        // two, over its full second.
        assertEquals(0.25 / Math.sqrt(2), level(TestSupport.readWav(new File(out)), 0, 1), 0.01);
    }
}
