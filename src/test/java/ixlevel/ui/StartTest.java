/*
 * Drives MainActivity under Robolectric through three paths: a start with permissions granted,
 * picks from the navigation drawer, and the runtime permission prompt, checking what each puts on
 * screen or starts. The helpers select, content and shows turn a drawer pick into, in turn, the
 * next started intent, the fragment in the content frame, and whether a dialog fragment of a given
 * class is attached. A drawer pick only takes effect after the looper has idled past the drawer's
 * delay. The lifecycle test uses that delay to have the choice come due while the screen is
 * stopped.
 */
package ixlevel.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ixlevel.TestSupport;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.inapp.PremiumDialogFragment;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.SettingsActivity;
import ixlevel.ui.dialogs.UserSastifactionDialogFragment;
import ixlevel.ui.fragments.MainFragment;
import ixlevel.ui.fragments.MergeFragment;
import ixlevel.ui.fragments.MixFragment;
import ixlevel.ui.fragments.RecordingListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the drawer and the permission flow.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashReachesRecordScreenWithThreeTabs() {
        final MainActivity activity = Screens.startGranted().get();

        // The granted start is expected to end on the record tab: three tabs titled from the
        // main_tabs array, page 0 selected, the record button visible and the app name as the
        // action bar title.
        final MainFragment main = Screens.mainFragment(activity);
        assertNotNull(main);
        final TabLayout tabs = activity.findViewById(R.id.tabs);
        final String[] titles = activity.getResources().getStringArray(R.array.main_tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.recorder_record_pause).isShown());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        // Both lists load asynchronously, so the test polls until recordings and external audio
        // both report loaded rather than checking once.
        Screens.waitUntil("both lists", () -> main.isRecordingLoaded() && main.isExternalAudioLoaded());
    }

    /**
     * Taps a drawer item by id and returns the next started intent, or null when the pick opens a
     * fragment or a dialog instead. It first asserts the item is visible, so a hidden entry fails
     * the test rather than doing nothing.
     */
    private static Intent select(MainActivity activity, int itemId) {
        final NavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(itemId).isVisible());
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // The drawer closes first; the choice is applied 300 ms later.
        Screens.idleFor(400);
        // getNextStartedActivity consumes the intent, so each call only sees what its own pick
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Dialog fragments do not sit in the content frame, so every attached fragment is checked for
     * the class and for being added.
     */
    private static boolean shows(MainActivity activity, Class<?> dialogClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (dialogClass.isInstance(fragment) && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void drawerItemsOpenWhatTheyName() {
        final MainActivity activity = Screens.startGranted().get();

        select(activity, R.id.drawer_item_merge);
        assertTrue(content(activity) instanceof MergeFragment);
        select(activity, R.id.drawer_item_mix);
        assertTrue(content(activity) instanceof MixFragment);
        select(activity, R.id.drawer_item_record);
        assertTrue(content(activity) instanceof MainFragment);

        // Premium and rate-us open dialogs over the current content; each is dismissed before the
        // next pick so that latestDialog refers to the one just shown.
        select(activity, R.id.drawer_item_premium);
        assertTrue(shows(activity, PremiumDialogFragment.class));
        Screens.latestDialog().dismiss();
        select(activity, R.id.drawer_item_rate_us);
        assertTrue(shows(activity, UserSastifactionDialogFragment.class));
        Screens.latestDialog().dismiss();

        // Share sends a chooser wrapping an ACTION_SEND intent with the share text, so the inner
        // intent is read from EXTRA_INTENT.
        final Intent share = select(activity, R.id.drawer_item_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        final Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.share_app_content), shared.getStringExtra(Intent.EXTRA_TEXT));

        final Intent feedback = select(activity, R.id.drawer_item_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());

        final Intent settings = select(activity, R.id.drawer_item_settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent is then launched for real to check that the preference screen
        // inflates with at least one preference.
        final PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void denialShowsItsMessageAndGrantStartsTheLoaders() {
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        // Permissions are not granted on this start, so the activity is expected to ask for them;
        // play services and the media store are set up by hand first.
        final MainActivity activity = Screens.start().get();
        final MainFragment main = Screens.mainFragment(activity);

        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        // Three PERMISSION_DENIED results answer every requested permission with a denial, and the
        // toast then names all three permissions joined by commas.
        final int[] denied = new int[3];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(activity.getString(R.string.permission_not_granted_rational,
                "Read External Storage, Write External Storage, Record Audio"), ShadowToast.getTextOfLatestToast());
        // Half a second of idling gives any loader the chance to run, so the check shows that the
        // denial keeps recordings from loading.
        Screens.idleFor(500);
        assertFalse(main.isRecordingLoaded());
        // The recordings tab tells what is missing and offers the two ways out.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        Screens.idle();
        final RecordingListFragment list = Screens.tab(main, 1);
        assertTrue(Screens.texts(list.getView()).containsAll(Arrays.asList(
                activity.getString(R.string.grant_permission), activity.getString(R.string.try_again))));

        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the same request is
        // now answered as fully granted.
        TestSupport.grantAllPermissions();
        final int[] granted = new int[3];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Screens.waitUntil("both lists", () -> main.isRecordingLoaded() && main.isExternalAudioLoaded());
        // With permission given and no recordings on disk, the same list view now shows the
        // empty-recordings title.
        assertTrue(Screens.texts(list.getView()).contains(activity.getString(R.string.empty_recording_title)));
    }

    @Test
    public void drawerChoiceMadeJustBeforeLeavingAppliesOnReturnAndDiesWithTheScreen() {
        final ActivityController<MainActivity> controller = Screens.startGranted();
        final MainActivity activity = controller.get();
        final NavigationView navigation = activity.findViewById(R.id.navigation);

        // The merge pick is made without idling, so its delayed step is still pending when the
        // activity pauses, saves state and stops.
        navigation.getMenu().performIdentifierAction(R.id.drawer_item_merge, 0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        Screens.idleFor(400);
        // The delay runs out while the activity is stopped, yet the record fragment stays: the
        // choice is held until the screen comes back.
        assertTrue(content(activity) instanceof MainFragment);
        controller.restart().resume();
        Screens.idle();
        assertTrue(content(activity) instanceof MergeFragment);

        navigation.getMenu().performIdentifierAction(R.id.drawer_item_mix, 0);
        // The mix pick is still pending when recreate replaces the activity; the new instance
        // restores the merge content, so the pending choice ends with the old screen.
        controller.recreate();
        Screens.idleFor(400);
        assertTrue(content(controller.get()) instanceof MergeFragment);
    }
}
