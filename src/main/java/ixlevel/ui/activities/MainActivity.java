/*
 * Hosts the navigation drawer and swaps the content fragment to match the chosen drawer item,
 * while also checking storage and audio permissions at start, offering premium and relaying
 * billing events. onCreate builds the views, selects the record screen on a fresh start, keeps one
 * retained TaskFragment under a fixed tag and runs the permission check. A drawer tap closes the
 * drawer and reaches selectItem 300 ms later, or waits for onResumeFragments if the state was
 * already saved. The billing listener is added in onStart and removed in onStop, and premium
 * status updates refresh which drawer items are visible.
 */
package ixlevel.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ixlevel.analytics.firebase.PermissionEvents;
import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.commons.task.TaskFragment;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.PlayP;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.play.inapp.PremiumDialogFragment;
import ixlevel.ui.dialogs.BegForRateDialogFragment;
import ixlevel.ui.dialogs.UserSastifactionDialogFragment;
import ixlevel.ui.fragments.MainFragment;
import ixlevel.ui.fragments.MergeFragment;
import ixlevel.ui.fragments.MixFragment;
import ixlevel.utils.ActivityUtils;
import ixlevel.utils.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.ui.ToastManager;
import ixlevel.utils.ui.dialogs.DialogUtils;

public final class MainActivity extends AppCompatActivity
        implements InAppBillingHelper.Listener,
        PremiumDialogFragment.DialogButtonListener {
  // Minimum width required (in dp) for a device to be allowed to rotate the screen
  private static final int MIN_WIDTH_FOR_SCREEN_ROTATION_SUPPORT = 540;

  /**
   * Tag for the headless TaskFragment, so onCreate finds the instance the fragment manager
   * restored after recreation instead of adding a second one.
   */
  private static final String TASK_FRAGMENT_TAG = "fragment_task";

  /**
   * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
   * itself and passes every other code to super.
   */
  private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private FragmentManager fragmentManager;

  /**
   * Created in onCreate on the thread that runs it, so the selections that delaySelectItem posts
   * run on that same thread.
   */
  private Handler handler;

  /**
   * Public so MainActivityUtils can hand it to the rename and conversion tasks it starts.
   */
  public TaskFragment taskFragment;

  /**
   * Content fragment most recently created by selectItem; onRequestPermissionsResult checks it to
   * restart MainFragment's loaders.
   */
  private Fragment fragment;

  /**
   * A drawer item whose delayed selection came after the state was saved; 0 when none waits.
   */
  private int pendingItemId;

  /**
   * Fetched from Globals at the start of onCreate, before the permission check and drawer
   * listeners that log through it can run.
   */
  private FAnalytics fAnalytics;

  /**
   * Adds the permission to the list only when it is not granted, then returns whether the system
   * says a rationale should be shown; a granted permission returns false and leaves the list
   * unchanged.
   */
  private boolean addPermission(@NonNull List<String> permissionsList, @NonNull String permission) {
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }
    return false;
  }

  /**
   * Runs selectItem 300 ms later on the main thread, after the drawer has been told to close. The
   * extras flag is always 0 here. Once the state is saved no fragment can be committed, so the item
   * then waits for onResumeFragments.
   */
  private void delaySelectItem(final int id) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (fragmentManager.isStateSaved()) {
          pendingItemId = id;
        } else {
          selectItem(id, 0);
        }
      }
    }, 300);
  }

  /**
   * Shows a long snackbar with the remaining trial hours and an upgrade action that opens the
   * premium dialog; it returns at once when P says no reminder is due. It is called only from
   * onCreate, and only when every permission was already granted.
   */
  private void maybeShowPremiumReminder() {
    if (!P.ifShowPremiumReminder(this)) {
      return;
    }
    long hoursLeft = P.getTrialLeftHours(this);
    Snackbar.make(drawerLayout, getString(R.string.premium_snackbar_text, Long.toString
            (hoursLeft)), Snackbar.LENGTH_LONG)
            .setAction(R.string.premium_snackbar_action_upgrade, new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showPremiumBenefits();
              }
            }).show();
  }

  /**
   * The drawer is closed before the selection is deferred, so the fragment swap happens after the
   * closing starts; returning true marks the tapped item as handled.
   */
  private void setupDrawerContent(@NonNull NavigationView navigationView) {
    navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
              @Override
              public boolean onNavigationItemSelected(MenuItem menuItem) {
                drawerLayout.closeDrawers();
                delaySelectItem(menuItem.getItemId());
                return true;
              }
            }
    );
  }

  /**
   * Static so it works with any Activity; it builds a plain-text subject and body and launches
   * them through a chooser via startActivitySafe.
   */
  public static void shareApp(@NonNull Activity activity) {
    Intent intent = new Intent(Intent.ACTION_SEND);

    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_app_title))
             .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_content));

    ActivityUtils.startActivitySafe(
            activity,
            Intent.createChooser(intent, activity.getString(R.string.share_app_intent_title)));
  }

  /**
   * The message depends on the trial: if it has expired, the expired text is shown, otherwise the
   * trial text formatted with the hours left, so 5 hours left gives the trial string filled with
   * "5". The dialog's buttons come back through onPositiveButtonClicked, which starts a purchase,
   * and onNegativeButtonClicked, which does nothing.
   */
  private void showPremiumBenefits() {
    PremiumDialogFragment.displayPremiumBenefits(this,
            getResources().getString(ixlevel.play.R.string.premium_features),
            P.ifPremiumTrialExpired(this)
                    ? getResources().getString(ixlevel.play.R.string.premium_trial_expired)
                    : getResources().getString(ixlevel.play.R.string.premium_trial,
                    Long.toString(P.getTrialLeftHours(this))),
            ixlevel.utils.R.array.premium_benefits_titles,
            ixlevel.utils.R.array.premium_benefits_details,
            PlayP.getPremiumPrice(this));
  }

  /**
   * The premium item follows P's setting and the rate-us item shows only when Play services are
   * available; this runs in onCreate, in onStart and after each premium status update.
   */
  private void updateDrawerMenuItemsVisibility() {
    navigationView.getMenu().findItem(R.id.drawer_item_premium)
            .setVisible(P.ifShowPremiumDrawerItem(this));
    navigationView.getMenu().findItem(R.id.drawer_item_rate_us)
            .setVisible(Globals.getInstance(this).isPlayServicesAvailable());
  }

  /**
   * Returns true only when all three permissions are already granted. Otherwise it returns false
   * and either shows a dialog pointing to the app's settings page, when at least one missing
   * permission has its rationale flag set, or asks the framework for every missing permission.
   * Example: read granted, write missing with a rationale, record missing without one: the list
   * holds write and record, the summary is "Write External Storage", so only the dialog appears
   * and no framework request is made.
   */
  public boolean checkPermission() {
    // Joins the names of the missing permissions that have a rationale flag, separated by a comma
    // and a space, e.g. "Write External Storage, Record Audio".
    String permissionsDeniedSummary = "";
    List<String> permissionsNeeded = new ArrayList<>(3);
    if(addPermission(permissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)){
      permissionsDeniedSummary = "Read External Storage";
    }
    if (addPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      permissionsDeniedSummary += (TextUtils.isEmpty(permissionsDeniedSummary) ? "" : ", ") +
              "Write External Storage";
    }
    if (addPermission(permissionsNeeded, Manifest.permission.RECORD_AUDIO)) {
      permissionsDeniedSummary += (TextUtils.isEmpty(permissionsDeniedSummary) ? "" : ", ") +
              "Record Audio";
    }

    if (permissionsNeeded.size() > 0) {
      // A non-empty summary means at least one missing permission had its rationale flag set.
      if (!TextUtils.isEmpty(permissionsDeniedSummary)) {
        String openAppPermissionSettingsDesc = getString(R.string
                .permission_not_granted_rational, permissionsDeniedSummary);

        PermissionEvents.logPermissionRationaleDialogShown(fAnalytics, permissionsDeniedSummary);
        DialogUtils.askConfirm(this,
                getString(R.string.info_title),
                openAppPermissionSettingsDesc,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    // on custom permission rational dialog button click logging
                    PermissionEvents.logPermissionDialogButtonClick(fAnalytics, true);
                    // Opens the system details screen for this app, where the user can grant the
                    // permissions by hand.
                    ActivityUtils.startInstalledAppDetailsActivity(MainActivity.this);
                  }
                },
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionEvents.logPermissionDialogButtonClick(fAnalytics, false);
                  }
                }
        );
      } else {
        PermissionEvents.logFrameworkRequestPermission(fAnalytics, permissionsNeeded.size());
        // The request is built only from the permissions that are not yet granted, so granted ones
        // are never asked for again.
        ActivityCompat.requestPermissions(MainActivity.this,
                permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
      }
      // A false result also stops onCreate from showing the premium reminder.
      return false;
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing helper sees the result first; only results it reports as not handled reach the
    // default handling.
    if (!Globals.getInstance(this).inAppBillingHelper.onActivityResult(
            requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // While P asks for a rating, back shows the rate request instead of leaving; otherwise the
    // normal back handling runs.
    if (P.ifAskForRate(this)) {
      BegForRateDialogFragment.begForRate(this, getString(ixlevel.play.R.string.app_name));
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    fAnalytics = Globals.getInstance(this).getFAnalytics();

    // Locks portrait when the screen height is below 540 dp converted to pixels; at 2x density the
    // threshold is 1080.
    int screenHeight = Utils.getScreenHeight(this);
    int minWidthForRotation = Utils.convertDpToPixel(this, MIN_WIDTH_FOR_SCREEN_ROTATION_SUPPORT);
    if (screenHeight < minWidthForRotation) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Must exist before any drawer tap, since delaySelectItem posts through it.
    handler = new Handler();

    // When the method is called for the first time, the default values will be read
    // from the XML file and stored in the application preferences.
    // Pass `false` to `readAgain` so that the app is not reset to default when
    // the app is re-started.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    fragmentManager = getSupportFragmentManager();

    setContentView(R.layout.main_activity_new);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    navigationView = (NavigationView) findViewById(R.id.navigation);

    setupDrawerContent(navigationView);

    // Logs an analytics event each time the drawer finishes opening.
    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        fAnalytics.logEvent("drawer_open");
      }
    });

    updateDrawerMenuItemsVisibility();

    // After recreation the fragment manager restores the content fragment, so only a fresh start
    // selects the record screen; selecting it again would commit a second replacement.
    if (savedInstanceState == null) {
      selectItem(R.id.drawer_item_record, 0);
    }

    // The add is committed only when no instance was restored, so at most one TaskFragment exists
    // under the tag.
    taskFragment = (TaskFragment) fragmentManager.findFragmentByTag(TASK_FRAGMENT_TAG);
    if (taskFragment == null) {
      taskFragment = new TaskFragment();
      fragmentManager.beginTransaction().add(taskFragment, TASK_FRAGMENT_TAG).commit();
    }

    // Paired with onMainActivityDestory in onDestroy.
    Globals.getInstance(this).inAppBillingHelper.onMainActivityCreate();

    boolean allPermissionsGranted = checkPermission();

    if (allPermissionsGranted) {
      maybeShowPremiumReminder();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    Globals.getInstance(this).inAppBillingHelper.onMainActivityDestory();
  }

  @Override
  public void onNegativeButtonClicked() {}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        drawerLayout.openDrawer(GravityCompat.START);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPositiveButtonClicked() {
    // Starts the purchase when the premium dialog's positive button is pressed.
    Globals.getInstance(this).inAppBillingHelper.startPurchase(this);
  }

  @Override
  public void onPremiumStatusUpdated(boolean isPremium) {
    // The status is stored before the refresh so updateDrawerMenuItemsVisibility reads the new
    // value from P.
    P.setPremiumStatus(this, isPremium);
    updateDrawerMenuItemsVisibility();
  }

  @Override
  public void onPurchaseStarted() {
  }

  /**
   * Logs a grant or a denial for each of the three permissions and names the denied ones in one
   * long toast; entries for any other permission are skipped. Empty arrays, as when the request is
   * cancelled, leave permissionsGranted true and show no toast. MainFragment's loaders are
   * restarted whether or not anything was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
        String permissionsDeniedSummary = "";
        boolean permissionsGranted = true;

        for (int grantResultIndex = 0; grantResultIndex < permissions.length; grantResultIndex++) {
          if (TextUtils.equals(permissions[grantResultIndex],
                  Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (grantResults[grantResultIndex] == PackageManager.PERMISSION_GRANTED) {
              // on permission granted logging
              PermissionEvents.logPermissionGranted(fAnalytics,
                      Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
              // on permission denied logging
              PermissionEvents.logPermissionDenied(fAnalytics,
                      Manifest.permission.READ_EXTERNAL_STORAGE);

              permissionsDeniedSummary += (TextUtils.isEmpty(permissionsDeniedSummary) ? "" : ", ")
                      + "Read External Storage";

              permissionsGranted = false;
            }
          } else if (TextUtils.equals(permissions[grantResultIndex],
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResults[grantResultIndex] == PackageManager.PERMISSION_GRANTED) {
              // on permission granted event logging
              PermissionEvents.logPermissionGranted(fAnalytics,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
              // on permission denied event logging
              PermissionEvents.logPermissionDenied(fAnalytics,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE);

              permissionsDeniedSummary += (TextUtils.isEmpty(permissionsDeniedSummary) ? "" : ", ")
                      + "Write External Storage";

              permissionsGranted = false;
            }
          } else if (TextUtils.equals(permissions[grantResultIndex],
                  Manifest.permission.RECORD_AUDIO)) {
            if (grantResults[grantResultIndex] == PackageManager.PERMISSION_GRANTED) {
              // on permission granted event logging
              PermissionEvents.logPermissionGranted(fAnalytics,
                      Manifest.permission.RECORD_AUDIO);
            } else {
              // on permission denied event logging
              PermissionEvents.logPermissionDenied(fAnalytics,
                      Manifest.permission.RECORD_AUDIO);

              permissionsDeniedSummary += (TextUtils.isEmpty(permissionsDeniedSummary) ? "" : ", ")
                      + "Record Audio";

              permissionsGranted = false;
            }
          }
        }
        if (!permissionsGranted) {
          ToastManager.getInstance().showLongToast(this, getString(R.string
                  .permission_not_granted_rational,
                  permissionsDeniedSummary));
          // on toast shown logging
          PermissionEvents.logPermissionDeniedToastShown(fAnalytics,
                  getResources().getString(R.string.permission_not_granted_rational));
        }

        /* continue MainFragment job */
        if (fragment instanceof MainFragment) {
          ((MainFragment) fragment).maybeStartLoaders();
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    // Zero means nothing is waiting; the id is cleared after the selection so it runs only once.
    // onResumeFragments runs once fragment commits are allowed again.
    if (pendingItemId != 0) {
      selectItem(pendingItemId, 0);
      pendingItemId = 0;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The listener is registered only while the activity is started, so onPremiumStatusUpdated
    // arrives only between onStart and onStop; the visibility refresh here picks up changes made
    // while stopped.
    Globals.getInstance(this).inAppBillingHelper.addListener(this);

    updateDrawerMenuItemsVisibility();
  }

  @Override
  protected void onStop() {
    super.onStop();

    Globals.getInstance(this).inAppBillingHelper.removeListener(this);
  }

  /**
   * Merge, mix and record create a fragment, replace the content frame with it and check the
   * drawer item; premium, rate-us, share, feedback and settings open something else and return
   * early, leaving the content and the checked item as they were. extrasFlag reaches only
   * MainFragment.mainFragment.
   */
  public void selectItem(@IdRes int itemId, int extrasFlag) {
    switch (itemId) {
      case R.id.drawer_item_merge:
        fAnalytics.logEvent("drawer_merge_button_click");
        fragment = new MergeFragment();
        break;
      case R.id.drawer_item_mix:
        fAnalytics.logEvent("drawer_mix_button_click");
        fragment = new MixFragment();
        break;
      case R.id.drawer_item_premium:
        fAnalytics.logEvent("drawer_premium_button_click");
        showPremiumBenefits();
        return;
      case R.id.drawer_item_record:
        fAnalytics.logEvent("drawer_record_button_click");
        fragment = MainFragment.mainFragment(extrasFlag);
        break;
      case R.id.drawer_item_rate_us:
        fAnalytics.logEvent("drawer_rate_us_button_click");
        UserSastifactionDialogFragment.askSatisfaction(this, getString(ixlevel.play.R.string.app_name));
        return;
      case R.id.drawer_item_share:
        fAnalytics.logEvent("drawer_share_button_click");
        shareApp(this);
        return;
      case R.id.drawer_item_feedback:
        fAnalytics.logEvent("drawer_feedback_button_click");
        Utils.sendFeedback(this);
        return;
      case R.id.drawer_item_settings:
        fAnalytics.logEvent("drawer_settings_button_click");
        SettingsActivity.startActivity(this);
        return;
      default:
        // If the assertion call returns, an unknown id falls back to a plain MainFragment so the
        // frame still gets content.
        Assertion.shouldNeverReachHere("wrong id: " + itemId);
        fragment = new MainFragment();
        break;
    }

    // No back stack entry is added, so back does not return to the previous screen.
    fragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .commit();

    final Menu menu = navigationView.getMenu();
    // Both the menu and the item are checked for null before the item is marked.
    if (menu != null) {
      final MenuItem item = menu.findItem(itemId);
      if (item != null) {
        item.setChecked(true);
      }
    }
  }

  /**
   * Installs the toolbar as the action bar with a menu icon as the up indicator; taps on it arrive
   * in onOptionsItemSelected as android.R.id.home and open the drawer.
   */
  public void setUpActionBar(@NonNull Toolbar toolbar, @StringRes int title) {
    setSupportActionBar(Assertion.checkNotNull(toolbar));

    ActionBar actionBar = getSupportActionBar();
    Assertion.checkNotNull(actionBar);

    actionBar.setTitle(title);
    actionBar.setDisplayHomeAsUpEnabled(true);     //show the home button with the drawer icon
    actionBar.setHomeButtonEnabled(true);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
  }

}
