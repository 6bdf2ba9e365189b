/*
 * Supplies the three main pages (recorder, recording list and file list) to a ViewPager, with
 * titles from a string array resource. getFragment rebuilds the tag FragmentPagerAdapter uses for
 * pages it has added, returning the existing page or null if it has not been created yet.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ixlevel.media.audiorecorder.R;
import ixlevel.ui.fragments.AudioFileListFragment;
import ixlevel.ui.fragments.RecorderFragment;
import ixlevel.ui.fragments.RecordingListFragment;
import ixlevel.utils.assertion.Assertion;

public final class FragmentsAdpter extends FragmentPagerAdapter {

  @NonNull private final String[] tabTitles;
  private final int viewPagerId;

  public FragmentsAdpter(@NonNull Context context, @NonNull FragmentManager fm, int viewPagerId) {
    super(fm);

    tabTitles = context.getResources().getStringArray(R.array.main_tabs);
    this.viewPagerId = viewPagerId;
  }

  private String getFragmentTag(int position) {
    return "android:switcher:" + viewPagerId + ":" + this.getItemId(position);
  }

  @Override
  public int getCount() {
    // Matches the three cases in getItem; the title array is indexed by the same positions.
    return 3;
  }

  @Nullable
  public Fragment getFragment(@NonNull FragmentManager fm, int position) {
    return fm.findFragmentByTag(getFragmentTag(position));
  }
  
  @NonNull
  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0: return new RecorderFragment();
      case 1: return new RecordingListFragment();
      case 2: return new AudioFileListFragment();
      default:
        // Only reached for a position outside 0 to 2; a blank fragment is returned so the method
        // still meets its non-null contract.
        Assertion.shouldNeverReachHere();
        return new Fragment();
    }
  }

  @NonNull
  @Override
  public CharSequence getPageTitle(int position) {
    return tabTitles[position];
  }
}
