package ixlevel.tasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.commons.task.TaskFragment;
import ixlevel.commons.task.TaskListener;
import ixlevel.database.RecordingDatabaseProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tasks as the screens start them: through TaskUtils and the activity's TaskFragment. */
@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {
    private FragmentActivity activity;
    private TaskFragment taskFragment;
    private ContentResolver resolver;
    private File dir;

    /** Records the callbacks of one task. */
    private static final class Result extends TaskListener.TaskListenerAdapter {
        int started;
        int finished = -1;

        @Override
        public void onTaskStarted() {
            started++;
        }

        @Override
        public void onTaskFinished(int result) {
            finished = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        RecordingDatabaseProvider.init();
        TestSupport.registerMediaStore();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        taskFragment = new TaskFragment();
        activity.getSupportFragmentManager().beginTransaction().add(taskFragment, "fragment_task").commit();
        shadowOf(Looper.getMainLooper()).idle();
        resolver = activity.getContentResolver();
        dir = activity.getExternalFilesDir(null);
    }

    private static void idleUntil(Result result) throws InterruptedException {
        idleUntil(() -> result.finished != -1);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private AudioRecordMetadata recording(String name) throws Exception {
        AudioRecordMetadata record = new AudioRecordMetadata();
        record.filePath = TestSupport.writeWav(new File(dir, name), 8000, 1, 0.2, 440, 0.5).getAbsolutePath();
        record.fileName = name;
        record.fileSizeInBytes = new File(record.filePath).length();
        record.recordLengthInMillis = 200;
        record.recordSampleRate = 8000;
        return record;
    }

    /** Adds the rows as the recording service does and gives each record its row id. */
    private void addRecordings(AudioRecordMetadata... records) throws Exception {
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
        item.id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
        return item;
    }

    private Cursor rows(Uri uri, String column) {
        return resolver.query(uri, new String[]{column}, null, null, null);
    }

    private int count(Uri uri) {
        try (Cursor c = rows(uri, "_id")) {
            return c.getCount();
        }
    }

    @Test
    public void renameRecordingMovesFileAndRow() throws Exception {
        AudioRecordMetadata record = recording("a.wav");
        addRecordings(record);
        File from = new File(record.filePath);
        File to = new File(dir, "b.wav");
        Result result = new Result();

        TaskUtils.renameRecording(activity, taskFragment, record, to.getAbsolutePath(), result);
        idleUntil(result);

        assertEquals(0, result.finished);
        assertEquals(1, result.started);
        assertFalse(from.exists());
        assertTrue(to.exists());
        try (Cursor c = resolver.query(ContentUris.withAppendedId(RecordingDatabaseProvider.CONTENT_URI, record.id),
                new String[]{"file_name", "file_path"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("b.wav", c.getString(0));
            assertEquals(to.getAbsolutePath(), c.getString(1));
        }

        // A missing source fails and leaves the row alone.
        Result again = new Result();
        record.filePath = from.getAbsolutePath();
        TaskUtils.renameRecording(activity, taskFragment, record, new File(dir, "c.wav").getAbsolutePath(), again);
        idleUntil(again);
        assertEquals(1, again.finished);
    }

    @Test
    public void deleteRecordingsRemovesFilesAndRows() throws Exception {
        AudioRecordMetadata one = recording("one.wav");
        AudioRecordMetadata two = recording("two.wav");
        addRecordings(one, two);
        final boolean[] changed = {false};
        resolver.registerContentObserver(RecordingDatabaseProvider.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        Result result = new Result();

        TaskUtils.deleteRecordings(activity, taskFragment, Arrays.asList(one, two), result);
        idleUntil(result);

        assertEquals(0, result.finished);
        assertFalse(new File(one.filePath).exists());
        assertFalse(new File(two.filePath).exists());
        assertEquals(0, count(RecordingDatabaseProvider.CONTENT_URI));
        // Loaders on the table reload.
        assertTrue(changed[0]);
    }

    @Test
    public void renameThenDeleteMediaStoreAudio() throws Exception {
        AudioRecordMetadata item = mediaStoreAudio("song.wav");
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
        File to = new File(dir, "tune.wav");
        Result result = new Result();

        TaskUtils.renameMediaStoreFile(activity, taskFragment, item, to.getAbsolutePath(), result);
        idleUntil(result);

        assertEquals(0, result.finished);
        assertTrue(to.exists());
        try (Cursor c = resolver.query(row, new String[]{"_data", "_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(to.getAbsolutePath(), c.getString(0));
            assertEquals("tune.wav", c.getString(1));
        }

        // As after the list reloads: the item carries the new path.
        item.filePath = to.getAbsolutePath();
        TaskUtils.deleteMediaStoreFile(activity, taskFragment, item);
        idleUntil(() -> count(row) == 0);

        assertEquals(0, count(row));
        assertFalse(to.exists());
    }

    @Test
    public void importAddsExistingFilesToRecordings() throws Exception {
        AudioRecordMetadata kept = mediaStoreAudio("kept.wav");
        AudioRecordMetadata gone = mediaStoreAudio("gone.wav");
        assertTrue(new File(gone.filePath).delete());
        ImportAudioAsyncTask task = new ImportAudioAsyncTask(activity.getApplicationContext(), Arrays.asList(kept, gone));
        Result result = new Result();
        task.addListener(result);

        taskFragment.startTask(task);
        idleUntil(result);

        assertEquals(0, result.finished);
        try (Cursor c = rows(RecordingDatabaseProvider.CONTENT_URI, "file_path")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(kept.filePath, c.getString(0));
        }
    }

    @Test
    public void setAsRingtoneCopiesAndRegisters() throws Exception {
        AudioRecordMetadata record = recording("ring.wav");
        Result result = new Result();

        TaskUtils.setAudioAs(activity, taskFragment, record, 0, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        idleUntil(result);

        assertEquals(0, result.finished);
        assertFalse(dialog.isShowing());
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        try (Cursor c = resolver.query(MediaStore.Audio.Media.getContentUriForPath(ringtones.getPath()),
                new String[]{"_data", "is_ringtone", "is_alarm"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ringtones, new File(c.getString(0)).getParentFile());
            assertTrue(new File(c.getString(0)).exists());
            assertEquals(1, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
    }
}
