/*
 * Feeds a RecyclerView a row of menu entries built from parallel arrays of titles, circle colours
 * and optional icons, and reports taps to a listener. The constructor turns the arrays into
 * immutable Menu records, onCreateViewHolder inflates a row into a MenuHolder, and
 * onBindViewHolder copies one Menu onto it. The shared state is selectedPosition. A tap moves it,
 * asks for the old and new rows to be rebound so the selector moves, and then calls the listener.
 */
package ixlevel.ui.adapters;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ixlevel.commons.views.MenuItem;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.assertion.Assertion;

public final class HorizontalPickerAdapter extends RecyclerView.Adapter<HorizontalPickerAdapter.MenuHolder> {
    @NonNull private final OnItemClickListener onItemClickListener;
    @NonNull private final List<Menu> items;
    /**
     * Row whose selector is shown. It starts at 0, so the first entry looks selected before any
     * tap, and only the click handler changes it.
     */
    private int selectedPosition;

    public HorizontalPickerAdapter(@NonNull String[] titles,
                                   @NonNull @ColorRes int[] circleColors,
                                   @NonNull OnItemClickListener onItemClickListener,
                                   int proMarkerStartingFromPosition) {
        // With null icons every Menu gets iconRes 0.
        this(titles, circleColors, null, onItemClickListener, proMarkerStartingFromPosition);
    }

    public HorizontalPickerAdapter(@NonNull String[] titles,
                                   @NonNull @ColorRes int[] circleColors,
                                   @Nullable @DrawableRes int[] icons,
                                   @NonNull OnItemClickListener onItemClickListener,
                                   int proMarkerStartingFromPosition) {
        Assertion.checkNotNull(titles);
        Assertion.checkNotNull(circleColors);
        // Only titles and colours are checked for equal length. If icons is given, the same loop
        // indexes it, so it needs at least titles.length entries.
        Assertion.assertTrue(titles.length == circleColors.length);

        this.onItemClickListener = Assertion.checkNotNull(onItemClickListener);
        items = new ArrayList<>(titles.length);

        for (int index = 0; index < titles.length; ++index) {
            // Entries at or after the threshold get the pro marker. With 5 titles and a threshold
            // of 3, indexes 3 and 4 are marked; a threshold of 0 marks all, and one of 5 or more
            // marks none.
            items.add(new Menu(titles[index], circleColors[index], icons == null ? 0 : icons[index], index >= proMarkerStartingFromPosition));
        }

        selectedPosition = 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuHolder holder, final int position) {
        Menu menu = items.get(position);
        holder.menuItem.setOutterDrawableColor(menu.circleColorRes);
        holder.menuItem.setInnerDrawable(menu.iconRes);
        holder.menuItem.setText(menu.title);
        // The handler keeps the position of this bind; each notifyItemChanged rebinds the row and
        // installs a fresh handler.
        holder.menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int lastSelectedPosition = selectedPosition;
                selectedPosition = position;
                // Both rows are notified, the old one to hide its selector and the new one to show
                // it; tapping the selected row notifies the same row twice.
                notifyItemChanged(lastSelectedPosition);
                notifyItemChanged(selectedPosition);
                onItemClickListener.onClick(position);
            }
        });
        holder.menuItem.setSelectionIndicatorColor(R.color.primary);
        holder.menuItem.showSelector(position == selectedPosition);
        holder.proMarker.setVisibility(menu.hasProMarker ? View.VISIBLE : View.GONE);
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list_menu_item, parent, false);
        return new MenuHolder(view);
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * Immutable per-entry data made once in the constructor and read on every bind.
     */
    private static final class Menu {
        @NonNull public final String title;
        @ColorRes public final int circleColorRes;
        @DrawableRes public final int iconRes;
        public final boolean hasProMarker;

        public Menu(@NonNull String title, @ColorRes int circleColorRes, @DrawableRes int iconRes, boolean hasProMarker) {
            this.title = Assertion.checkNotNull(title);
            this.iconRes = iconRes;
            this.circleColorRes = circleColorRes;
            this.hasProMarker = hasProMarker;
        }
    }

    /**
     * Looks up the two child views once per inflated row so binding needs no further searches.
     */
    public static final class MenuHolder extends RecyclerView.ViewHolder {
        public final MenuItem menuItem;
        public final TextView proMarker;

        public MenuHolder(@NonNull View itemView) {
            super(itemView);
            menuItem = (MenuItem) itemView.findViewById(R.id.menu_item);
            proMarker = (TextView) itemView.findViewById(R.id.pro_marker);
        }
    }
}
