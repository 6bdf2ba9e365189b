package ixlevel.ui;

import android.widget.SeekBar;

/**
 * A SeekBar listener for callers that only need progress changes. Tracking start and stop do
 * nothing.
 */
public abstract class SeekBarOnProgressChangedAdapter implements SeekBar.OnSeekBarChangeListener {

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
