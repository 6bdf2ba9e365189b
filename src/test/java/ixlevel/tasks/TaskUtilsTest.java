/*
 * Runs the rename and import tasks the way the screens start them: through TaskUtils or
 * TaskFragment.startTask on a real FragmentActivity under Robolectric. setUp prepares the
 * recordings provider and the MediaStore, then adds a TaskFragment and runs the main looper so the
 * fragment is attached before any task starts. Recordings are WAV files in the activity's external
 * files directory. Their rows are added through DatabaseExecutor, or straight into MediaStore, and
 * each record is given its row id. Each test waits for a Result listener and then checks the rows
 * the task left behind.
 */
package ixlevel.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.commons.task.TaskFragment;
import ixlevel.commons.task.TaskListener;
import ixlevel.database.RecordingDatabaseProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tasks as the screens start them: through TaskUtils and the activity's TaskFragment. */
@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {
    private FragmentActivity activity;
    private TaskFragment taskFragment;
    private ContentResolver resolver;
    private File dir;

    /** Records the result of one task. */
    private static final class Result extends TaskListener.TaskListenerAdapter {
        /**
         * -1 means no result yet; idleUntil keeps looping while it stays -1.
         */
        int finished = -1;

        @Override
        public void onTaskFinished(int result) {
            // Only the code of the last finished task is kept.
            finished = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The provider and MediaStore are registered before the activity is built, so the content
        // resolver can reach them.
        RecordingDatabaseProvider.init();
        TestSupport.registerMediaStore();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        taskFragment = new TaskFragment();
        activity.getSupportFragmentManager().beginTransaction().add(taskFragment, "fragment_task").commit();
        // The fragment commit is only posted, so the main looper has to run before tasks can be
        // started on the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        resolver = activity.getContentResolver();
        dir = activity.getExternalFilesDir(null);
    }

    /**
     * Up to 1000 rounds of main-looper idling with a 5 ms sleep, about 5 s, giving the task's
     * background thread time to post its result. It never fails by itself; a result still at -1
     * fails the assertion that follows.
     */
    private static void idleUntil(Result result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.finished == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private AudioRecordMetadata recording(String name) throws Exception {
        AudioRecordMetadata record = new AudioRecordMetadata();
        // 0.2 s of 8000 Hz mono, matching the length and rate stored below.
        record.filePath = TestSupport.writeWav(new File(dir, name), 8000, 1, 0.2, 440, 0.5).getAbsolutePath();
        record.fileName = name;
        record.fileSizeInBytes = new File(record.filePath).length();
        record.recordLengthInMillis = 200;
        record.recordSampleRate = 8000;
        return record;
    }

    /** Adds the rows as the recording service does and gives each record its row id. */
    private void addRecordings(AudioRecordMetadata... records) throws Exception {
        // One count per record. Each addRecord calls back once when its row is written, so the
        // await returns only after all rows exist.
        final CountDownLatch latch = new CountDownLatch(records.length);
        for (AudioRecordMetadata record : records) {
            DatabaseExecutor.getInstance(activity).addRecord(record, new DatabaseExecutor.DatabaseUpdatedListener() {
                @Override
                public void onUpdated() {
                    latch.countDown();
                }
            });
        }
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Each row id is read back from the provider by file path, because later checks look the
        // row up by id.
        for (AudioRecordMetadata record : records) {
            try (Cursor c = resolver.query(RecordingDatabaseProvider.CONTENT_URI, new String[]{"_id"},
                    "file_path=?", new String[]{record.filePath}, null)) {
                assertTrue(c.moveToFirst());
                record.id = c.getLong(0);
            }
        }
    }

    private AudioRecordMetadata mediaStoreAudio(String name) throws Exception {
        AudioRecordMetadata item = recording(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, item.filePath);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        // The id is the last path segment of the inserted row's URI.
        item.id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        return item;
    }

    private Cursor rows(Uri uri, String column) {
        return resolver.query(uri, new String[]{column}, null, null, null);
    }

    @Test
    public void renamingAMissingRecordingFailsAndLeavesTheRow() throws Exception {
        AudioRecordMetadata record = recording("a.wav");
        addRecordings(record);
        // The file is removed after its row exists, so the rename has no file to move.
        assertTrue(new File(record.filePath).delete());
        Result result = new Result();

        TaskUtils.renameRecording(activity, taskFragment, record, new File(dir, "c.wav").getAbsolutePath(), result);
        idleUntil(result);

        // 1 is the failure code here. The row keeps the old path because the task did not update
        // it when the move could not happen.
        assertEquals(1, result.finished);
        try (Cursor c = resolver.query(ContentUris.withAppendedId(RecordingDatabaseProvider.CONTENT_URI, record.id),
                new String[]{"file_path"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(record.filePath, c.getString(0));
        }
    }

    @Test
    public void renameMediaStoreAudio() throws Exception {
        AudioRecordMetadata item = mediaStoreAudio("song.wav");
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
        File to = new File(dir, "tune.wav");
        Result result = new Result();

        TaskUtils.renameMediaStoreFile(activity, taskFragment, item, to.getAbsolutePath(), result);
        idleUntil(result);

        // 0 is success. The file moved, and the same MediaStore row now holds the new path and
        // display name.
        assertEquals(0, result.finished);
        assertTrue(to.exists());
        try (Cursor c = resolver.query(row, new String[]{"_data", "_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(to.getAbsolutePath(), c.getString(0));
            assertEquals("tune.wav", c.getString(1));
        }
    }

    @Test
    public void importAddsExistingFilesToRecordings() throws Exception {
        AudioRecordMetadata kept = mediaStoreAudio("kept.wav");
        AudioRecordMetadata gone = mediaStoreAudio("gone.wav");
        // Only the MediaStore row of this file is left, so the import has one entry without a
        // file.
        assertTrue(new File(gone.filePath).delete());
        ImportAudioAsyncTask task = new ImportAudioAsyncTask(activity.getApplicationContext(), Arrays.asList(kept, gone));
        Result result = new Result();
        task.addListener(result);

        taskFragment.startTask(task);
        idleUntil(result);

        // The import still finishes with 0; it skips the missing file and adds a single recordings
        // row, for kept.wav.
        assertEquals(0, result.finished);
        try (Cursor c = rows(RecordingDatabaseProvider.CONTENT_URI, "file_path")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(kept.filePath, c.getString(0));
        }
    }
}
