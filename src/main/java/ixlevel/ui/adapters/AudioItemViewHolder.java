/*
 * Holds the views of one recording row and turns taps on it into selection changes, icon flips,
 * popup menus and analytics events. Taps and long presses on the row, and taps on the icon frame,
 * consult the shared MultiSelector or the Listener to decide whether selection handles them. The
 * more button opens a popup menu whose clicks go to the Listener. Two positions are in play:
 * getAdapterPosition decides whether a click counts at all, and the position field, set by the
 * adapter on bind, is what analytics and popup callbacks receive.
 */
package ixlevel.ui.adapters;

import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.commons.animation.FlipAnimation;
import ixlevel.commons.recyclerview.MultiSelector;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.assertion.Assertion;

public final class AudioItemViewHolder extends RecyclerView.ViewHolder
                                       implements View.OnClickListener,
                                                  View.OnLongClickListener {

  @NonNull private final FAnalytics fAnalytics;
  @NonNull private final Listener listener;
  @NonNull private final MultiSelector multiSelector;
  @MenuRes private final int popupMenuRes;
  /**
   * Changes only through setPosition, unlike getAdapterPosition, which the RecyclerView keeps
   * current.
   */
  private int position;

  public final RelativeLayout content;
  public final FrameLayout iconFrame;
  public final TextView icon;
  public final ImageView iconBack;
  public final TextView name;
  public final TextView time;
  public final TextView duration;
  public final TextView size;
  public final ImageView more;

  public AudioItemViewHolder(@NonNull View itemView, @NonNull Listener listener,
                             @NonNull MultiSelector multiSelector, @MenuRes int popupMenuRes) {
    super(itemView);

    fAnalytics = Globals.getInstance(itemView.getContext()).getFAnalytics();
    this.multiSelector = Assertion.checkNotNull(multiSelector);
    this.listener = Assertion.checkNotNull(listener);
    this.popupMenuRes = popupMenuRes;

    content = (RelativeLayout) itemView.findViewById(R.id.content);
    iconFrame = (FrameLayout) itemView.findViewById(R.id.icon_frame);
    // icon and time use ids from the ixlevel.play R class; the other views use this app's R.
    icon = (TextView) itemView.findViewById(ixlevel.play.R.id.icon);
    iconBack = (ImageView) itemView.findViewById(R.id.icon_back);
    name = (TextView) itemView.findViewById(R.id.name);
    time = (TextView) itemView.findViewById(ixlevel.play.R.id.time);
    duration = (TextView) itemView.findViewById(R.id.duration);
    size = (TextView) itemView.findViewById(R.id.size);
    more = (ImageView) itemView.findViewById(R.id.more);
    more.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The menu opens before the event is logged, and the logged index is the bound position
        // field.
        showPopupMenu(v);
        Bundle params = new Bundle(1);
        params.putInt("audio_action_item_index", position);
        fAnalytics.logEvent("audio_action_more_button_click", params);
      }
    });

    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
    iconFrame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onIconClick();
      }
    });
  }

  private boolean doLongClick() {
    // NO_POSITION means the holder has no current adapter position; the press is still consumed
    // and logged as a no-op.
    int position = getAdapterPosition();
    if (position == RecyclerView.NO_POSITION) {
      logIconClickNoop();
      return true;
    }

    // Selection starts only if the listener accepts the long press; the row is then marked
    // selected under its item id and the icon flips.
    boolean began = listener.onItemLongClick(position);
    if (began) {
      multiSelector.setSelected(position, getItemId(), true);
      flipIcon();
      logIconClickFlip();
    }
    // Always true, so the long press is consumed and no click follows it.
    return true;
  }

  private void flipIcon() {
    final FlipAnimation flipAnimation = new FlipAnimation(icon, iconBack);
    // When icon is already hidden (the row shows iconBack), the animation runs in reverse to flip
    // back to the front face.
    if (icon.getVisibility() == View.GONE) {
      flipAnimation.reverse();
    }
    // Posting starts the animation from the message queue, after the current click handling
    // returns.
    iconFrame.post(new Runnable() {
      @Override
      public void run() {
        iconFrame.startAnimation(flipAnimation);
      }
    });
  }

  private void logIconClickFlip() {
    Bundle params = new Bundle(2);
    params.putString("icon_button_click_action", "flip");
    params.putInt("audio_action_item_index", position);
    fAnalytics.logEvent("audio_action_icon_button_click", params);
  }

  private void logIconClickNoop() {
    Bundle params = new Bundle(2);
    params.putString("icon_button_click_action", "no_op");
    params.putInt("audio_action_item_index", position);
    fAnalytics.logEvent("audio_action_icon_button_click", params);
  }

  private void onIconClick() {
    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
      logIconClickNoop();
      return;
    }
    // While selection is active the icon tap toggles this row; otherwise it behaves like a long
    // press and may start selection.
    if (multiSelector.isSelectable()) {
      multiSelector.tapSelection(this);
      flipIcon();
      logIconClickFlip();
    } else {
      doLongClick();
    }
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public void onClick(View v) {
    int position = getAdapterPosition();
    if (position == RecyclerView.NO_POSITION) {
      return;
    }

    // If tapSelection returns true only the icon flips; otherwise the tap goes to the listener as
    // an item click.
    if (multiSelector.tapSelection(this)) {
      flipIcon();
    } else {
      listener.onItemClick(itemView, position);
    }
  }

  @Override
  public boolean onLongClick(View v) {
    return doLongClick();
  }

  /**
   * Menu entries are inflated from popupMenuRes, and the listener's return value tells the menu
   * whether the click was handled.
   */
  private void showPopupMenu(@NonNull View view) {
    PopupMenu popup = new PopupMenu(view.getContext(), view);
    popup.getMenuInflater().inflate(popupMenuRes, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        return listener.onPopupMenuClick(itemView, menuItem, position);
      }
    });
    popup.show();
  }

  /**
   * onItemClick receives getAdapterPosition, ad offset included, while onPopupMenuClick receives
   * the bound position field; onItemLongClick returns whether selection should begin.
   */
  public interface Listener {
    void onItemClick(@NonNull View itemView, int position);

    boolean onItemLongClick(int position);

    boolean onPopupMenuClick(@NonNull View itemView, @NonNull MenuItem item, int position);
  }
}
