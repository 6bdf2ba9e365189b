/*
 * Supplies the two pages of the audio editor, editing and effects, to a ViewPager, with titles
 * taken from a string array resource. getFragment finds a page the pager has already created by
 * rebuilding the tag that FragmentPagerAdapter gives its fragments, so callers can reach a live
 * page without building a new one.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ixlevel.media.audiorecorder.R;
import ixlevel.ui.fragments.AudioEditEditorFragment;
import ixlevel.ui.fragments.AudioEditEffectsFragment;
import ixlevel.utils.assertion.Assertion;

public final class EditFragmentsAdapter extends FragmentPagerAdapter {

  public static final int FRAGMENT_POSITION_EDIT = 0;
  public static final int FRAGMENT_POSITION_EFFECTS = 1;

  private static final int NUM_OF_TABS = 2;

  @NonNull private final String[] tabTitles;
  private final int viewPagerId;

  public EditFragmentsAdapter(@NonNull Context context, @NonNull FragmentManager fm,
                              int viewPagerId) {
    super(fm);

    tabTitles = context.getResources().getStringArray(R.array.audio_editor_tabs);
    this.viewPagerId = viewPagerId;
  }

  /**
   * Uses the default getItemId, which is the position, so page 1 in a pager with id 42 gets the
   * tag android:switcher:42:1.
   */
  private String getFragmentTag(int position) {
    return "android:switcher:" + viewPagerId + ":" + this.getItemId(position);
  }

  @Override
  public int getCount() {
    return NUM_OF_TABS;
  }

  @Nullable
  public Fragment getFragment(@NonNull FragmentManager fm, int position) {
    return fm.findFragmentByTag(getFragmentTag(position));
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    // FragmentPagerAdapter calls this only when no fragment exists under that position's tag, so
    // each page is built once while it stays attached.
    switch (position) {
      case FRAGMENT_POSITION_EDIT: {
        return new AudioEditEditorFragment();
      }
      case FRAGMENT_POSITION_EFFECTS: {
        return new AudioEditEffectsFragment();
      }
      default:
        Assertion.shouldNeverReachHere("invalid tab position: " + position);
        return new Fragment();
    }
  }

  @NonNull
  @Override
  public CharSequence getPageTitle(int position) {
    // The title array needs at least NUM_OF_TABS entries, since it is indexed by page position.
    return tabTitles[position];
  }
}
