/*
 * Checks the disk-backed set that keeps background-processing commands. Commands go into a
 * DirectoryCacheSet as Gson-serialized files under a TemporaryFolder. New sets are then built over
 * the same directory to stand in for an app restart. Each new set needs the newest-first
 * comparator set again before getFirstMember is used. The tests check that every field of a
 * command survives the round trip, that removal deletes its file, and that a file which can't be
 * parsed is dropped and deleted on load.
 */
package ixlevel.serialization.persist;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ixlevel.audio.services.ProcessingCommand;
import ixlevel.serialization.GsonSerializer;
import ixlevel.serialization.Serializer;
import ixlevel.utils.Utils;

import static org.junit.Assert.*;

/**
 * The background-processing queue as Globals.getBackgroundProcessingSet builds it: kept on disk,
 * newest command first.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundProcessingSetTest {
  /**
   * One Gson serializer shared by the set in each test and by every reload, so written and read
   * files use the same mapping.
   */
  private static final Serializer<ProcessingCommand> SERIALIZER =
          GsonSerializer.newInstance(ProcessingCommand.class);
  // the order Globals sets
  private static final Comparator<ProcessingCommand> NEWEST_FIRST = new Comparator<ProcessingCommand>() {
    @Override
    public int compare(ProcessingCommand pc1, ProcessingCommand pc2) {
      // The arguments are swapped, second timestamp first, so a command with timestamp 2000 sorts
      // before one with 1000.
      return Utils.signum(pc2.timestamp, pc1.timestamp);
    }
  };

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static ProcessingCommand command(long timestamp, String input) {
    final ProcessingCommand command = new ProcessingCommand();
    command.inputFilePaths = new ArrayList<String>(Arrays.asList(input, "second.wav"));
    command.outputFilePath = input + ".out.wav";
    command.filterType = 1004;
    command.factors = new float[]{0.5f, 2f};
    command.timestamp = timestamp;
    return command;
  }

  /**
   * Builds a new set over files already on disk. The sort order is set on every new set, because
   * getFirstMember in the checks below relies on it.
   */
  private static DirectoryCacheSet<ProcessingCommand> load(File directory) {
    final DirectoryCacheSet<ProcessingCommand> set =
            new DirectoryCacheSet<ProcessingCommand>("bgp", directory, SERIALIZER);
    set.setSortOrder(NEWEST_FIRST);
    return set;
  }

  @Test
  public void commandsAreKeptOnDiskNewestFirstUntilRemoved() throws IOException {
    final DirectoryCacheSet<ProcessingCommand> set = DirectoryCacheFactory.getOrCreateCache(
            folder.getRoot().getAbsolutePath(), "bgp", SERIALIZER);
    set.setSortOrder(NEWEST_FIRST);
    final ProcessingCommand older = command(1000, "older.wav");
    final ProcessingCommand newer = command(2000, "newer.wav");
    assertTrue(set.add(older));
    assertTrue(set.add(newer));
    // Before any reload, the set hands back the very instance that was added.
    assertSame(newer, set.getFirstMember());

    // as after a restart of the app
    final DirectoryCacheSet<ProcessingCommand> reloaded = load(set.getDirectory());
    // Both commands were read back from their files, not from memory.
    assertEquals(2, reloaded.size());
    final ProcessingCommand first = reloaded.getFirstMember();
    assertEquals(2000, first.timestamp);
    assertEquals(Arrays.asList("newer.wav", "second.wav"), first.inputFilePaths);
    assertEquals("newer.wav.out.wav", first.outputFilePath);
    assertEquals(1004, first.filterType);
    // Delta 0 because the floats are expected to survive serialization exactly.
    assertArrayEquals(new float[]{0.5f, 2f}, first.factors, 0f);

    // Removing through one set deletes the file, so a third, independent load sees only the older
    // command.
    assertTrue(reloaded.remove(first));
    final DirectoryCacheSet<ProcessingCommand> afterRemove = load(set.getDirectory());
    assertEquals(1, afterRemove.size());
    assertEquals(1000, afterRemove.getFirstMember().timestamp);
  }

  @Test
  public void unreadableCommandFileIsDeletedOnLoad() throws IOException {
    final File directory = DirectoryCacheFactory.getOrCreateCache(
            folder.getRoot().getAbsolutePath(), "bgp", SERIALIZER).getDirectory();
    final File broken = new File(directory, "broken");
    // Truncated JSON, so this file can't be deserialized.
    Files.write(broken.toPath(), "{\"timestamp\": [".getBytes("UTF-8"));

    // Loading skips the file and deletes it, leaving an empty set.
    assertTrue(load(directory).isEmpty());
    assertFalse(broken.exists());
  }
}
