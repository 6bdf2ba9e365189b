/*
 * Test helpers that start the app as the launcher would and then drive and inspect its screens.
 * start clears static singletons, sets up external storage, starts the services and binds
 * AudioProcessingService into processing. It then builds SplashActivity, follows the intent it
 * fires and builds MainActivity from that intent. The other helpers find views, menus, dialogs and
 * snackbars in the window hierarchy, and add recordings or MediaStore audio for the screens to
 * show. Because the app works on its own threads, waitUntil, snackbarShows and holdPlayback mix
 * main-looper idling with real sleeps.
 */
package ixlevel.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.services.AudioProcessingService;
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
public final class Screens {
    /**
     * Static helpers only; never instantiated.
     */
    private Screens() {
    }

    /**
     * Launcher activity first, then the activity it starts.
     */
    public static ActivityController<MainActivity> start() {
        try {
            // Static fields persist across tests in one JVM, so they are cleared first; otherwise
            // a new app would get objects bound to an earlier run.
            TestSupport.resetSingletons();
            // The design library's snackbar queue and the local broadcasts are singletons as well.
            final String[][] singletons = {{"android.support.design.widget.SnackbarManager", "snackbarManager"},
                    {"android.support.v4.content.LocalBroadcastManager", "mInstance"}};
            for (final String[] singleton : singletons) {
                // The class and field names are fixed strings; if either is absent, the reflective
                // call throws and the test fails through the AssertionError below.
                final java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The device's storage: mounted, with the public folders (Ringtones, ...) inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is pointed at the public directory root, so public folders such as
        // Ringtones lie inside it as they do on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        TestSupport.startServices();
        // Binding happens before any activity is built, so processing is set before a test looks
        // at it.
        bindProcessing();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen only forwards; its started intent is checked and then reused, so
        // MainActivity receives exactly what the splash screen sent.
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs work the new activity posted to the main looper before the controller is returned.
        idle();
        return controller;
    }

    /**
     * The host's part, then the start: Play services, MediaStore, all permissions granted.
     */
    public static ActivityController<MainActivity> startGranted() {
        // Play services, MediaStore and permissions must be in place before start builds the
        // activities, which check them while being created.
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        TestSupport.grantAllPermissions();
        return start();
    }

    /**
     * Binds the preview player the way the app does, to look at it in tests.
     */
    public static void bindProcessing() {
        final Application app = RuntimeEnvironment.getApplication();
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives through
        // the main looper, hence the idle below.
        app.bindService(new Intent(app, AudioProcessingService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for an in-process binder of this service.
                processing = ((AudioProcessingService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
    }

    /**
     * The preview player of the running test.
     */
    public static AudioProcessingService processing;

    /**
     * Runs an item of the popup menu now showing, or of one of its submenus.
     */
    @SuppressWarnings("unchecked")
    public static void popupChoose(int itemId) {
        idle();
        try {
            // Popup menus live in windows of their own, outside the activity's view tree, so the
            // window manager's list of root views is read by reflection.
            final java.lang.reflect.Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied before the menu action runs, so windows opened or closed by the
            // action don't change what is being walked.
            final List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
            // Newest window first, so an open submenu is found before its parent menu.
            for (int i = roots.size() - 1; i >= 0; i--) {
                final ListView list = find(roots.get(i), ListView.class);
                // A ListView backed by MenuAdapter is how a shown popup menu is recognised; other
                // ListViews are passed over.
                if (list != null && list.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) list.getAdapter()).getAdapterMenu().performIdentifierAction(itemId, 0);
                    idle();
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached only when no window holds a menu list.
        fail("no popup menu");
    }

    /**
     * Runs an item of the action mode's menu.
     */
    public static void actionModeChoose(Activity activity, int itemId) {
        // Assumes an action mode is showing; without one, find returns null and the next line
        // throws.
        final ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        find(bar, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, pre-order, and the view itself counts; the first match wins, and null means
        // none anywhere below.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        // Runs only tasks due at the current looper time; delayed ones wait for idleFor.
        ShadowLooper.idleMainLooper();
    }

    public static void idleFor(long millis) {
        // Advances the looper clock by millis and runs every task that becomes due on the way.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Holds each write to an AudioTrack until closed, so playback lasts as it does on a device.
     */
    public static AutoCloseable holdPlayback() {
        // The listener parks the writing thread in 10 ms steps while hold is true, so each write
        // blocks until the returned handle is closed.
        final AtomicBoolean hold = new AtomicBoolean(true);
        final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
            while (hold.get()) {
                LockSupport.parkNanos(10_000_000);
            }
        };
        ShadowAudioTrack.addAudioDataListener(track);
        // Closing releases any parked writer first, then removes the listener so later tracks play
        // at once.
        return () -> {
            hold.set(false);
            ShadowAudioTrack.removeAudioDataListener(track);
        };
    }

    /**
     * Lets the main looper and the app's background threads run until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 20 s real-time deadline. Each round checks after idling, then advances looper time 50
        // ms and sleeps 20 ms so background threads can move.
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
            sleep(20);
        }
    }

    public static MainFragment mainFragment(MainActivity activity) {
        // Returns null, or throws ClassCastException, if content_frame holds something other than
        // a MainFragment.
        return (MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(ixlevel.media.audiorecorder.R.id.content_frame);
    }

    /**
     * The live fragment of a tab: 0 recorder, 1 recordings, 2 audio files.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(MainFragment main, int position) {
        // The tag is the one the support FragmentPagerAdapter gives its pages: the pager id
        // followed by the position. It is null for a tab not created yet.
        return (T) main.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + ixlevel.media.audiorecorder.R.id.view_pager + ":" + position);
    }

    /**
     * A WAV file in the recordings folder with its row in the recordings provider.
     */
    public static AudioRecordMetadata addRecording(Context context, String name, int sampleRate,
                                            double seconds, long timestamp) throws Exception {
        // Files go into the app's own recordings directory, so the screens see them as recordings.
        final File file = new File(Globals.getInstance(context).audioFileDirPath, name);
        file.getParentFile().mkdirs();
        TestSupport.writeWav(file, sampleRate, 1, seconds, 440, 0.5);
        final AudioRecordMetadata metadata = new AudioRecordMetadata();
        metadata.fileName = name;
        metadata.filePath = file.getAbsolutePath();
        metadata.recordTimestampMillis = timestamp;
        // Seconds are truncated to whole milliseconds: 1.5 gives 1500.
        metadata.recordLengthInMillis = (long) (seconds * 1000);
        metadata.fileSizeInBytes = file.length();
        metadata.recordSampleRate = sampleRate;
        // Only the row is inserted here; nothing else is told about the new recording.
        context.getContentResolver().insert(RecordingDatabaseProvider.CONTENT_URI,
                metadata.createContentValues());
        return metadata;
    }

    /**
     * A WAV file outside the app with its row in the device's MediaStore.
     */
    public static Uri addDeviceAudio(Context context, File dir, String name, double seconds) throws Exception {
        dir.mkdirs();
        final File file = new File(dir, name);
        TestSupport.writeWav(file, 8000, 1, seconds, 440, 0.5);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // MediaStore stores DATE_ADDED in seconds, hence the division by 1000.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The duration is always 1000 whatever seconds is; the file itself has the real length.
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Texts of all visible TextViews under the view, in layout order.
     */
    public static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with its whole subtree, since no child of it is shown either.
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
     * Whether a snackbar with the text shows within about 10 s; one shown before it may have to
     * end first.
     */
    public static boolean snackbarShows(Activity activity, String text) {
        // About 10 s of the app's time, at least 4 s of real time for its threads.
        for (int i = 0; i < 200; i++) {
            // Each round looks first, then advances the looper and sleeps, so a snackbar already
            // showing is found at once.
            idle();
            for (View v : findAll(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)) {
                // Matches on a substring, so a longer message holding the text counts. All
                // snackbar views are checked, not only the first.
                if (((TextView) v).getText().toString().contains(text)) {
                    return true;
                }
            }
            idleFor(50);
            sleep(20);
        }
        return false;
    }

    /**
     * Converts the interrupt into an unchecked exception so callers need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<View> findAll(View view, int id) {
        final List<View> found = new ArrayList<>();
        // The view itself counts too, and every match in the subtree is returned, in pre-order.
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

    public static AlertDialog latestDialog() {
        idle();
        // The newest dialog of any kind; the cast fails with ClassCastException if it isn't an
        // AlertDialog.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * Taps the positive button of the newest dialog.
     */
    public static void confirm() {
        // Only for dialogs that have a positive button; otherwise getButton gives null and
        // performClick throws.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps a row of the newest list dialog.
     */
    public static void choose(int row) {
        final AlertDialog dialog = latestDialog();
        // Position and id are both set to row, and no row view is passed.
        dialog.getListView().performItemClick(null, row, row);
        idle();
    }
}
