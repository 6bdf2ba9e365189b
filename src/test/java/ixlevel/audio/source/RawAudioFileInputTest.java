/*
 * Checks how a WAV file becomes an AudioMediaFormat and a stream of samples, and how input that is
 * not usable audio is turned away. TestSupport writes the test files into a TemporaryFolder, and
 * some are rebuilt byte by byte to put an extra chunk before the "data" chunk. They are then
 * opened through RawAudioFileInput over a RandomAccessFileInputStream, or parsed directly by
 * AudioMediaFormat.extractAudioMediaFormat. Header and payload sizes are checked against numbers
 * worked out from the chunk layout. Rejection is checked on the input class itself and again
 * through AudioDispatcher.fromFile, which must throw UnsupportedFormatException.
 */
package ixlevel.audio.source;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import ixlevel.TestSupport;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RawAudioFileInputTest {
  /**
   * Gives each test a fresh directory that JUnit deletes afterwards, so files of one test never
   * reach another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Reads one 16-bit sample from the current position. A short read fails the test instead of
   * decoding a half-filled array.
   */
  private static short readSample(RawAudioInput input) throws Exception {
    final byte[] bytes = new byte[2];
    assertEquals(2, input.read(bytes, 0, 2));
    // WAV stores PCM little-endian, so the bytes are decoded in that order to compare with the
    // shorts TestSupport.readWav returns.
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
  }

  @Test
  public void wavIsReadWithItsFormatAndSeeksWithinThePayload() throws Exception {
    // A 0.5 s stereo tone at 22050 Hz is 11025 frames, 22050 interleaved shorts and 44100 payload
    // bytes after a 44-byte header.
    final File file = TestSupport.writeWav(folder.newFile("tone.wav"), 22050, 2, 0.5, 440, 0.5);
    final short[] samples = TestSupport.readWav(file).samples;
    final RawAudioFileInput input = new RawAudioFileInput(new RandomAccessFileInputStream(file.getPath()));

    final AudioMediaFormat format = input.getMediaFormat();
    assertEquals(22050, format.sampleRate);
    assertEquals(2, format.numberOfChannels);
    assertEquals(16, format.bitsPerSample);
    assertEquals(44, format.headerSize);
    assertEquals(samples.length * 2, format.payloadSizeInBytes);
    // The first two reads give sample 0 (left) and sample 1 (right) of the first frame, which
    // shows reading starts right after the header.
    assertEquals(samples[0], readSample(input));
    assertEquals(samples[1], readSample(input));

    // 100 ms of 22050 Hz stereo 16-bit: 8820 bytes into the payload, sample 4410
    assertEquals(8820, input.seekTo(100));
    // The read after the seek lands on sample 8820 / 2 = 4410, a left sample, because 8820 is a
    // whole number of 4-byte frames.
    assertEquals(samples[4410], readSample(input));
    input.close();
  }

  @Test
  public void headerChunksAreSkippedAndABadHeaderIsUnsupported() throws Exception {
    // a LIST chunk of 10 bytes between "fmt " and "data"
    final File plain = TestSupport.writeWav(folder.newFile("plain.wav"), 8000, 1, 0.1, 440, 0.5);
    // Bytes 0 to 35 are the RIFF header and the 16-byte "fmt " chunk, and byte 36 starts the
    // "data" chunk header, which is where the extra chunk is spliced in.
    final byte[] bytes = Files.readAllBytes(plain.toPath());
    // 18 extra bytes: 4 for the id, 4 for the little-endian size and 10 for the body.
    final ByteBuffer withList = ByteBuffer.allocate(bytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
    withList.put(bytes, 0, 36).put("LIST".getBytes()).putInt(10).put(new byte[10]).put(bytes, 36, bytes.length - 36);
    final File file = folder.newFile("list.wav");
    Files.write(file.toPath(), withList.array());
    final AudioMediaFormat format =
            new RawAudioFileInput(new RandomAccessFileInputStream(file.getPath())).getMediaFormat();
    // 44 + 18 = 62. 0.1 s of 8000 Hz mono 16-bit is 800 frames of 2 bytes, so 1600 payload bytes.
    assertEquals(62, format.headerSize);
    assertEquals(1600, format.payloadSizeInBytes);
    assertEquals(8000, format.sampleRate);

    final File bad = folder.newFile("bad.wav");
    Files.write(bad.toPath(), "this is a text file, not a wave file".getBytes());
    // An unparsable header yields a null format rather than an exception at this level.
    assertNull(new RawAudioFileInput(new RandomAccessFileInputStream(bad.getPath())).getMediaFormat());
    try {
      AudioDispatcher.fromFile(bad);
      fail("a file with a bad header must not be read");
    } catch (UnsupportedFormatException expected) {
      // reported to the user as "format not supported"
    }
  }

  /** A plain 0.1 s mono 8000 Hz WAV with a chunk of the given size (and its pad byte when odd) before "data". */
  private File withChunk(String name, int size) throws Exception {
    final byte[] bytes = Files.readAllBytes(TestSupport.writeWav(folder.newFile(), 8000, 1, 0.1, 440, 0.5).toPath());
    // Size 9 gives 8 + 9 + 1 = 18 bytes; size 10000 gives 8 + 10000 + 0 = 10008.
    final int chunk = 8 + size + size % 2;
    final ByteBuffer out = ByteBuffer.allocate(bytes.length + chunk).order(ByteOrder.LITTLE_ENDIAN);
    out.put(bytes, 0, 36).put("LIST".getBytes()).putInt(size).put(new byte[size + size % 2]).put(bytes, 36, bytes.length - 36);
    final File file = folder.newFile(name);
    Files.write(file.toPath(), out.array());
    return file;
  }

  @Test
  public void oddAndLongChunksAreSkippedWhole() throws Exception {
    // RIFF pads a chunk of odd size with one byte
    final File odd = withChunk("odd.wav", 9);
    final AudioMediaFormat format =
            new RawAudioFileInput(new RandomAccessFileInputStream(odd.getPath())).getMediaFormat();
    // The pad byte has to be skipped too: 44 + 18 = 62, while skipping only 9 would put the data
    // header one byte off.
    assertEquals(62, format.headerSize);
    assertEquals(1600, format.payloadSizeInBytes);

    // a buffered stream skips at most what its buffer holds in one call
    final File list = withChunk("long.wav", 10000);
    // 10000 bytes is more than a BufferedInputStream's default 8192-byte buffer, so a single skip
    // call falls short and the parser has to keep skipping until the whole chunk is passed.
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(list))) {
      final AudioMediaFormat buffered = AudioMediaFormat.extractAudioMediaFormat(in);
      // 44 + 10008 = 10052.
      assertEquals(10052, buffered.headerSize);
      assertEquals(1600, buffered.payloadSizeInBytes);
    }
  }

  @Test
  public void aContainerWithoutAudioIsUnsupported() throws Exception {
    // the host's part: the device's extractor finds one video track in the file
    final File clip = folder.newFile("clip.mp4");
    // Every file descriptor the shadow extractor sees is mapped to the key "clip", so opening the
    // empty temporary file finds the track registered under that key.
    DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
    // One video track with 64 bytes of sample data and no audio track at all.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
            MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[64]);
    try {
      // Offset 0 and length 64 cover the registered track data. The constructor alone must throw,
      // before any decoding is attempted.
      new DecodingAudioInput(new AssetFileDescriptor(
              ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64));
      fail("a file with no audio track must not be decoded");
    } catch (UnsupportedFormatException expected) {
      // reported to the user as "format not supported"
    }
    // The same file opened by path through the dispatcher must fail the same way.
    try {
      AudioDispatcher.fromFile(clip);
      fail("a file with no audio track must not be decoded");
    } catch (UnsupportedFormatException expected) {
      // reported to the user as "format not supported"
    }
  }
}
