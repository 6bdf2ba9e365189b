package ixlevel.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.services.AudioBackgroundProcessingService;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.audio.services.AudioRecordingService;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.SplashActivity;
import ixlevel.ui.fragments.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and waits for what it does on its own threads.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Launcher activity first, then the activity it starts.
     */
    static ActivityController<MainActivity> start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindServices();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return controller;
    }

    /**
     * The host's part, then the start: Play services, MediaStore, all permissions granted.
     */
    static ActivityController<MainActivity> startGranted() {
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        TestSupport.grantAllPermissions();
        return start();
    }

    /**
     * Android creates a bound service on its first bind; Robolectric needs it named up front.
     */
    static void bindServices() {
        final Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : Arrays.asList(AudioProcessingService.class,
                AudioBackgroundProcessingService.class, AudioRecordingService.class)) {
            final Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                    Robolectric.buildService(service, intent).create().get().onBind(intent));
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the main looper and the app's background threads run until the condition holds.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idleFor(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static MainFragment mainFragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(ixlevel.media.audiorecorder.R.id.content_frame);
    }

    /**
     * The live fragment of a tab: 0 recorder, 1 recordings, 2 audio files.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainFragment main, int position) {
        return (T) main.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + ixlevel.media.audiorecorder.R.id.view_pager + ":" + position);
    }

    /**
     * A WAV file in the recordings folder with its row in the recordings provider.
     */
    static AudioRecordMetadata addRecording(Context context, String name, int sampleRate,
                                            double seconds, long timestamp) throws Exception {
        final File file = new File(Globals.getInstance(context).audioFileDirPath, name);
        file.getParentFile().mkdirs();
        TestSupport.writeWav(file, sampleRate, 1, seconds, 440, 0.5);
        final AudioRecordMetadata metadata = new AudioRecordMetadata();
        metadata.fileName = name;
        metadata.filePath = file.getAbsolutePath();
        metadata.recordTimestampMillis = timestamp;
        metadata.recordLengthInMillis = (long) (seconds * 1000);
        metadata.fileSizeInBytes = file.length();
        metadata.recordSampleRate = sampleRate;
        context.getContentResolver().insert(RecordingDatabaseProvider.CONTENT_URI,
                metadata.createContentValues());
        return metadata;
    }

    /**
     * A WAV file outside the app with its row in the device's MediaStore.
     */
    static Uri addDeviceAudio(Context context, File dir, String name) throws Exception {
        dir.mkdirs();
        final File file = new File(dir, name);
        TestSupport.writeWav(file, 44100, 1, 1, 440, 0.5);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Texts of all visible TextViews under the view, in layout order.
     */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Texts of the snackbars shown in the activity.
     */
    static String snackbars(Activity activity) {
        idle();
        final StringBuilder sb = new StringBuilder();
        for (View v : findAll(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    static List<View> findAll(View view, int id) {
        final List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    static AlertDialog latestDialog() {
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * Taps the positive button of the newest dialog.
     */
    static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps a row of the newest list dialog.
     */
    static void choose(int row) {
        final AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, row, row);
        idle();
    }
}
