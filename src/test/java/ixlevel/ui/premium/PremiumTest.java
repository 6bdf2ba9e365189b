/*
 * Checks how premium state shapes the running app under Robolectric: the trial reminder and
 * premium dialog, pro markers and blocked editor tools, ads on each screen, and the drawer's
 * premium item. Other tests cover the rating prompt on back, the rate-us and share intents,
 * settings written through SettingsActivity and read back from P and the recorder tab, the record
 * button's icon, and the analytics and crash-reporting logs. IabHelper's static owned set decides
 * ownership, and the after-hook empties it so that no purchase carries into the next test.
 */
package ixlevel.ui.premium;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import inapp.util.IabHelper;
import io.fabric.sdk.android.Fabric;
import ixlevel.analytics.fabric.FabricLogger;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.SettingsActivity;
import ixlevel.ui.fragments.AudioListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium and trial, ads, rating, sharing, settings, remote config and analytics, from the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After
    public void forgetPurchase() {
        // The owned set is a static field, so it would outlive the test unless cleared here.
        ReflectionHelpers.<Set<String>>getStaticField(IabHelper.class, "ownedSkus").clear();
    }

    private MainActivity start() {
        activity = Screens.startGranted().get();
        return activity;
    }

    private boolean drawerShows(int id) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(id).isVisible();
    }

    private Intent select(int id) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
        Screens.idleFor(400);
        // Returns the intent of the next activity the selection started, or null if it started
        // none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String premiumDialogText() {
        // Fails the test at once if no premium dialog is showing.
        final DialogFragment premium = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("premium_dialog");
        assertNotNull(premium);
        return ((TextView) premium.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The ad under the view, if it shows a loaded ad. */
    private static AdView shownAd(View view) {
        final AdView ad = Screens.find(view, AdView.class);
        // Counts an ad only when its AdView is found, shown and reads "Ad". A detached ad reads
        // "", as the ads test asserts.
        return ad != null && ad.isShown() && "Ad".contentEquals(ad.getText()) ? ad : null;
    }

    private View tab(int position) {
        return Screens.tab(Screens.mainFragment(activity), position).getView();
    }

    private View content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void trialReminderOpensBenefitsWithPriceAndPurchaseEndsUnpaid() {
        start();
        // The trial reminder appears at start, and its action opens the premium dialog.
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.premium_snackbar_text, "72")));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Screens.idle();

        final String text = premiumDialogText();
        // The message opens with the trial text, names every benefit title and ends with the
        // price.
        assertTrue(text, text.startsWith(activity.getString(R.string.premium_trial, "72")));
        for (String benefit : activity.getResources().getStringArray(R.array.premium_benefits_titles)) {
            assertTrue(text.contains(benefit));
        }
        assertTrue(text, text.endsWith(activity.getString(R.string.premium_price, "$1.99")));

        Screens.confirm();
        // Buying without a recorded purchase ends in this toast, and premium items and ads stay.
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(drawerShows(R.id.drawer_item_premium));
        assertNotNull(shownAd(tab(0)));
    }

    @Test
    public void expiredTrialHasNoReminderAndBlocksProTools() throws Exception {
        // A trial start four days back should count as expired.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("premium_trial_start_millis", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        start();
        // The expired trial shows no reminder snackbar.
        assertFalse(Screens.snackbarShows(activity, activity.getString(R.string.premium_snackbar_text, "0")));

        select(R.id.drawer_item_premium);
        assertTrue(premiumDialogText().startsWith(activity.getString(R.string.premium_trial_expired)));
        Screens.latestDialog().dismiss();

        // A pro tool is marked and blocked: the dialog asks for premium, and its buy button ends unpaid.
        final AudioEditActivity edit = openEditor();
        // Picker row 3 of tab 0 is a pro tool: it is marked, and tapping it opens the premium
        // dialog.
        assertEquals(View.VISIBLE, pickerItem(edit, 0, 3).findViewById(R.id.pro_marker).getVisibility());
        pickerItem(edit, 0, 3).findViewById(R.id.menu_item).performClick();
        Screens.idle();
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("premium_dialog"));
        Screens.confirm();
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
        // So is a pro effect.
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("premium_dialog"));
        // Row 11 of tab 1, an effect, is blocked the same way.
        pickerItem(edit, 1, 11).findViewById(R.id.menu_item).performClick();
        Screens.idle();
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("premium_dialog"));

        // A clock set back before the trial's start gives no trial back.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("premium_trial_start_millis", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).commit();
        // A trial start in the future also denies pro.
        assertFalse(P.ifAllowPro(app));
    }

    @Test
    public void adsShowOnEveryScreenAndGoWithIt() throws Exception {
        start();
        assertNotNull(shownAd(tab(0)));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 is the recordings list, whose ad shows once a row exists.
        Screens.addRecording(activity, "a.wav", 8000, 1, System.currentTimeMillis());
        final AudioListFragment list = Screens.tab(Screens.mainFragment(activity), 1);
        Screens.waitUntil("the row", () -> Screens.texts(list.getView()).contains("a.wav"));
        Screens.idleFor(1000);
        assertNotNull(shownAd(list.getView()));

        select(R.id.drawer_item_merge);
        final AdView merge = shownAd(content());
        assertNotNull(merge);
        select(R.id.drawer_item_mix);
        assertNotNull(shownAd(content()));
        // Moving from Merge to Mix detaches the Merge ad and empties its text.
        assertNull(merge.getParent());
        assertEquals("", merge.getText().toString());

        final AudioEditActivity edit = openEditor();
        // Both editor tabs, 0 and 1, carry an ad.
        for (int tab = 0; tab < 2; tab++) {
            assertNotNull(shownAd(editTab(edit, tab)));
        }
    }

    private AudioEditActivity openEditor() throws Exception {
        // Adds a fresh recording and opens the editor on it, at index 0 of a one-item list.
        final Intent intent = AudioEditActivity.createStartIntent(activity, new ArrayList<>(Collections.singletonList(
                Screens.addRecording(activity, "e.wav", 8000, 1, System.currentTimeMillis()))), 0);
        final AudioEditActivity edit = Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
        Screens.idle();
        return edit;
    }

    private static View editTab(AudioEditActivity edit, int tab) {
        ((ViewPager) edit.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        Screens.idle();
        // Pager fragments are found by FragmentPagerAdapter's tag form, "android:switcher:" +
        // pager id + ":" + position.
        return edit.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab).getView();
    }

    @Test
    public void premiumFromBillingHidesPremiumItemProMarksAndAds() throws Exception {
        // Turned once: the activity is made again, the billing helper stays.
        activity = Screens.startGranted().recreate().get();
        Screens.idle();
        final AudioListFragment list = Screens.tab(Screens.mainFragment(activity), 1);
        Screens.addRecording(activity, "a.wav", 8000, 1, System.currentTimeMillis());
        Screens.waitUntil("the row", () -> Screens.texts(list.getView()).contains("a.wav"));
        Screens.idleFor(1000);
        assertNotNull(shownAd(list.getView()));

        // Marking the SKU as owned before confirming makes the buy succeed, which hides the
        // premium item, every ad and the pro markers.
        IabHelper.markOwned(activity.getString(ixlevel.play.R.string.in_app_sku));
        select(R.id.drawer_item_premium);
        Screens.confirm();
        assertFalse(drawerShows(R.id.drawer_item_premium));
        assertNull(shownAd(tab(0)));
        assertNull(shownAd(list.getView()));
        select(R.id.drawer_item_merge);
        assertNull(shownAd(content()));

        final AudioEditActivity edit = openEditor();
        assertNull(shownAd(editTab(edit, 0)));
        assertEquals(View.GONE, pickerItem(edit, 0, 3).findViewById(R.id.pro_marker).getVisibility());
    }

    /** A row of the tab's tool or effect picker, laid out. */
    private static View pickerItem(AudioEditActivity edit, int tab, int position) {
        final RecyclerView picker = editTab(edit, tab).findViewById(R.id.editor_list);
        // A fixed 2000×400 layout makes the RecyclerView bind holders; a position outside the
        // laid-out area would have no holder.
        picker.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 2000, 400);
        return picker.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void ownedAtStartIsPremiumEverywhere() {
        // Ownership set before the activity starts is seen at launch, with no dialog shown.
        IabHelper.markOwned(app.getString(ixlevel.play.R.string.in_app_sku));
        start();
        Screens.idle();
        assertFalse(drawerShows(R.id.drawer_item_premium));
        assertNull(shownAd(tab(0)));
    }

    @Test
    public void backAsksForRatingUntilRatedAndNoLeaves() {
        // Three counted recordings make back ask for a rating.
        for (int i = 0; i < 3; i++) {
            P.incrementRecordingCount(app);
        }
        start();
        activity.onBackPressed();
        // Declining lets the back press finish the activity.
        Screens.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertTrue(activity.isFinishing());

        start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Accepting opens the store page for this package, and the next back finishes without
        // asking.
        Screens.confirm();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsSendsHappyToStoreAndUnhappyToFeedbackOnlyWithPlayServices() {
        start();
        select(R.id.drawer_item_rate_us);
        Screens.confirm();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.drawer_item_rate_us);
        // Declining instead sends a feedback message with "feedback" in its subject.
        Screens.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        final Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains("feedback"));

        // Without the Play services package, the rate-us item is hidden.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        activity = Screens.start().get();
        assertFalse(drawerShows(R.id.drawer_item_rate_us));
    }

    @Test
    public void shareAppReachesTextApps() {
        final ComponentName messenger = new ComponentName("org.example.chat", "org.example.chat.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        start();
        // The share item starts a chooser, and the shared intent rides in EXTRA_INTENT.
        final Intent shared = select(R.id.drawer_item_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_title), shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the activity registered above for text/plain ACTION_SEND resolves it.
        assertEquals(1, app.getPackageManager().queryIntentActivities(shared, 0).size());
    }

    @Test
    public void settingsReachPAndTheRecorderCards() {
        final ActivityController<MainActivity> main = Screens.startGranted();
        activity = main.get();
        final Intent intent = select(R.id.drawer_item_settings);
        // The main activity is paused and stopped while settings run, then restarted, so it reads
        // the new values as it would on return.
        main.pause().stop();
        final PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("list_preference_recording_quality")).setValue("2");
        ((ListPreference) settings.findPreference("list_preference_recording_number_of_channel")).setValue("2");
        ((ListPreference) settings.findPreference("list_preference_recording_sample_rate")).setValue("22050");
        ((CheckBoxPreference) settings.findPreference("checkbox_preference_enter_name")).setChecked(true);
        final String folder = new File(app.getFilesDir(), "voice").getPath();
        ((EditTextPreference) settings.findPreference("recording_directory")).setText(folder);
        settings.finish();
        main.restart().resume();
        Screens.idle();

        // The values set on the preferences come back through P.
        assertEquals(2, P.getRecordingFormatAndQuality(app));
        assertEquals(2, P.getRecordingNumberOfChannels(app));
        assertEquals(22050, P.getRecordingSampleRate(app, 44100));
        assertTrue(P.getIfEnterName(app));
        final View recorder = tab(0);
        // The recorder tab's quality, channel and rate buttons show the new values.
        assertTrue(Screens.texts(recorder.findViewById(R.id.button_quality)).contains(
                activity.getResources().getStringArray(R.array.recording_quality_button_array)[2]));
        assertTrue(Screens.texts(recorder.findViewById(R.id.button_channel)).contains("Stereo"));
        assertTrue(Screens.texts(recorder.findViewById(R.id.button_sample_rate)).contains("22050"));
        // The folder is taken at the next start.
        Screens.startGranted();
        assertEquals(folder, Globals.getInstance(app).audioFileDirPath);
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void remoteConfigDefaultsGiveTheMicIcon() {
        start();
        final ImageView record = tab(0).findViewById(R.id.recorder_record_pause);
        // With remote config defaults, the record button uses the mic drawable.
        assertEquals(R.drawable.ic_mic_48dp, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void analyticsEventsReachTheStandInAndCrashReportingStartsOnce() {
        // A new process: nothing started yet.
        ReflectionHelpers.setStaticField(FabricLogger.class, "instance", null);
        // Clearing the Fabric, Crashlytics and FabricLogger singletons lets this test see them
        // start from nothing.
        ReflectionHelpers.setStaticField(Fabric.class, "instance", null);
        ReflectionHelpers.setStaticField(Crashlytics.class, "instance", null);
        start();
        // Starting twice must still log "Started Crashlytics" only once.
        start();
        select(R.id.drawer_item_share);
        int started = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Fabric")) {
            started += log.msg.equals("Started Crashlytics") ? 1 : 0;
        }
        assertEquals(1, started);
        assertNotNull(Crashlytics.getInstance());
        boolean logged = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Selecting share logs its event under the FirebaseAnalytics tag.
            logged |= log.msg.equals("drawer_share_button_click");
        }
        assertTrue(logged);
    }
}
