/*
 * Plain holder for the ad row; the adapter creates and manages the ad.
 */
package ixlevel.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class AudioListAdHolder extends RecyclerView.ViewHolder {

  public AudioListAdHolder(View itemView) {
    super(itemView);
  }
}
