/*
 * Backs a RecyclerView list of audio recordings. When adViewManager is enabled, one ad row comes
 * first at adapter position 0. All conversion between list index and adapter position goes through
 * itemIndexToAdapterPosition and adapterPositionToIndex, so the ad offset is applied in one place.
 * swapData sorts incoming records into originalItems, then brings items into line with per-item
 * change, removal, insertion and move notifications, while sort re-sorts items in place with a
 * full refresh. Selection state lives in the shared MultiSelector, keyed by item id, and is read
 * both when binding rows and in getSelectedItems.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.recyclerview.MultiSelector;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.string.TextFormatter;

public final class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                implements SectionIndexer {

  @NonNull private final AudioRecordMetadataComparator comparator;
  @NonNull private final AudioItemViewHolder.Listener listener;
  @NonNull private final MultiSelector multiSelector;
  @MenuRes private final int popupMenuRes;
  /**
   * The rows currently shown, in display order; every notify call in this class describes a change
   * to this list.
   */
  @NonNull private final ArrayList<AudioRecordMetadata> items;
  /**
   * Sorted copy of the last data given to swapData; animateToData moves items toward it.
   */
  @NonNull private final ArrayList<AudioRecordMetadata> originalItems;
  @NonNull private final AdViewManager adViewManager;

  public AudioAdapter(@NonNull Context context, @NonNull AudioRecordMetadataComparator comparator,
                      @NonNull AudioItemViewHolder.Listener listener, @NonNull MultiSelector multiSelector,
                      @MenuRes int popupMenuRes, @NonNull AdViewManager adViewManager) {
    this.comparator = Assertion.checkNotNull(comparator);
    this.listener = Assertion.checkNotNull(listener);
    this.multiSelector = Assertion.checkNotNull(multiSelector);
    this.popupMenuRes = popupMenuRes;

    items = new ArrayList<>();
    originalItems = new ArrayList<>();

    this.adViewManager = Assertion.checkNotNull(adViewManager);
  }

  private void addItem(int index, @NonNull AudioRecordMetadata item) {
    items.add(index, item);
    // With the ad enabled, going from zero items to one raises getItemCount from 0 to 2, so the ad
    // row and the item are announced together; otherwise index i appears at position i + 1, or at
    // i without the ad.
    if (items.size() == 1 && adViewManager.isEnabled()) {
      notifyItemRangeInserted(0, 2);  // the ad row comes with the first item
    } else {
      notifyItemInserted(itemIndexToAdapterPosition(index));
    }
  }

  /**
   * Removals run before additions, so once additions finish items holds the same elements as
   * newItems; moves run last to reorder them toward newItems' order. Changes are reported first,
   * for every item found in both lists.
   */
  private void animateToData(@NonNull List<AudioRecordMetadata> newItems) {
    animateUpdate(newItems);
    applyAndAnimateRemovals(newItems);
    applyAndAnimateAdditions(newItems);
    applyAndAnimateMovedItems(newItems);
  }

  private void animateUpdate(@NonNull List<AudioRecordMetadata> newItems) {
    // Each item still in newItems is reported as changed so its row rebinds, even if none of its
    // fields differ.
    for (int i = items.size() - 1; i >= 0; --i) {
      AudioRecordMetadata item = items.get(i);
      if (newItems.contains(item)) {
        notifyItemChanged(itemIndexToAdapterPosition(i));
      }
    }
  }

  private void applyAndAnimateAdditions(@NonNull List<AudioRecordMetadata> newItems) {
    for (int i = 0, count = newItems.size(); i < count; ++i) {
      AudioRecordMetadata item = newItems.get(i);
      // Inserts at the item's index in newItems; contains uses equals, so a record equal to one
      // already shown is not added again.
      if (!items.contains(item)) {
        addItem(i, item);
      }
    }
  }

  private void applyAndAnimateMovedItems(@NonNull List<AudioRecordMetadata> newItems) {
    // Walking target positions from the end, each item found at a different index is moved there;
    // an item missing from items (indexOf gives -1) is skipped.
    for (int toPosition = newItems.size() - 1; toPosition >= 0; --toPosition) {
      AudioRecordMetadata item = newItems.get(toPosition);
      int fromPosition = items.indexOf(item);
      if (fromPosition >= 0 && fromPosition != toPosition) {
        moveItem(fromPosition, toPosition);
      }
    }
  }

  private void applyAndAnimateRemovals(@NonNull List<AudioRecordMetadata> newItems) {
    // Iterates backward so that removing index i does not shift the indexes still to be visited.
    for (int i = items.size() - 1; i >= 0; --i) {
      AudioRecordMetadata item = items.get(i);
      if (!newItems.contains(item)) {
        removeItem(i);
      }
    }
  }

  /**
   * Inverse of itemIndexToAdapterPosition: with the ad enabled, position 3 is index 2, and
   * position 0 (the ad) gives -1.
   */
  public int adapterPositionToIndex(int adapterPosition) {
    if (adViewManager.isEnabled()) {
      return adapterPosition - 1;
    } else {
      return adapterPosition;
    }
  }

  public void clearSelection() {
    multiSelector.clearSelections();
  }

  /**
   * Collects the filePath of each shown item in display order; with no items the result is an
   * empty list.
   */
  public ArrayList<String> getAllAudioPaths() {
    ArrayList<String> audioFilePaths = new ArrayList<>();
    for (AudioRecordMetadata item : items) {
      String audioFilePath = item.filePath;
      audioFilePaths.add(audioFilePath);
    }
    return audioFilePaths;
  }

  @NonNull
  public AudioRecordMetadata getItem(int position) {
    return items.get(position);
  }

  @Override
  public int getItemCount() {
    int itemCount = items.size();
    if (itemCount == 0) {
      return 0;  // don't show the ad when there is no item
    } else {
      // For example, three items with the ad enabled give a count of 4.
      return adViewManager.isEnabled() ? (itemCount + 1) : itemCount;
    }
  }

  @Override
  public long getItemId(int position) {
    // The ad row takes the adapter's default id; item rows use the record's hashCode, so equal
    // records get the same id, and that id is the key for every selection lookup here.
    if (position == 0 && adViewManager.isEnabled()) {
      return super.getItemId(0);
    } else {
      // Positions past the end fall back to the default id instead of reading items out of range.
      if (position < getItemCount()) {
        int index = adapterPositionToIndex(position);
        return items.get(index).hashCode();
      } else {
        return super.getItemId(position);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    int itemViewType;
    // View types are layout resource ids, which onCreateViewHolder inflates directly.
    if (position == 0 && adViewManager.isEnabled()) {
      itemViewType = R.layout.audio_list_ad;
    } else {
      itemViewType = R.layout.audio_list_item;
    }
    return itemViewType;
  }

  /**
   * Returns the live backing list, not a copy; changes made through it are not announced to the
   * RecyclerView.
   */
  @NonNull
  public ArrayList<AudioRecordMetadata> getItems() {
    return items;
  }

  @Override
  public int getPositionForSection(int section) {
    return 0;
  }

  @Override
  public int getSectionForPosition(int position) {
    // Clamps to the last index: with 5 items, position 7 maps to section 4; with no items the
    // result is -1.
    if (position >= items.size()) {
      return items.size() - 1;
    }
    return position;
  }

  @Override
  public Object[] getSections() {
    // Each record serves as its own section object, in display order.
    return items.toArray(new AudioRecordMetadata[items.size()]);
  }

  @NonNull
  public ArrayList<AudioRecordMetadata> getSelectedItems() {
    ArrayList<AudioRecordMetadata> selectedItems = new ArrayList<>();
    for (int i = 0, count = items.size(); i < count; ++i) {
      // Selection is stored per item id, so each index is first turned into its adapter position
      // and then into the id getItemId gives that row.
      boolean selected = multiSelector.isSelected(getItemId(itemIndexToAdapterPosition(i)));
      if (selected) {
        selectedItems.add(items.get(i));
      }
    }
    return selectedItems;
  }

  public int itemIndexToAdapterPosition(int index) {
    if (adViewManager.isEnabled()) {
      return index + 1;
    } else {
      return index;
    }
  }

  /**
   * The ad row attaching resumes the ad, and the ad row detaching pauses it.
   */
  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    if (holder instanceof AudioListAdHolder) {
      adViewManager.onResume();
    }
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
    super.onViewDetachedFromWindow(holder);
    if (holder instanceof AudioListAdHolder) {
      adViewManager.onPause();
    }
  }

  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int itemViewType = getItemViewType(position);
    // Ad rows get no binding; their content is set up when they are created in onCreateViewHolder.
    if (itemViewType != R.layout.audio_list_ad) {
      AudioItemViewHolder viewHolder = (AudioItemViewHolder) holder;
      int index = adapterPositionToIndex(position);
      AudioRecordMetadata item = items.get(index);
      boolean selected = multiSelector.isSelected(getItemId(position));
      // A selected row hides the extension label, shows iconBack and activates content. The else
      // branch resets all three because holders are reused across rows.
      if (selected) {
        viewHolder.icon.setVisibility(View.GONE);
        viewHolder.iconBack.setVisibility(View.VISIBLE);
        viewHolder.content.setActivated(true);
      } else {
        viewHolder.icon.setVisibility(View.VISIBLE);
        viewHolder.iconBack.setVisibility(View.GONE);
        viewHolder.content.setActivated(false);
      }
      // Hands the holder its adapter position, ad offset included, for its analytics and
      // popup-menu callbacks.
      viewHolder.setPosition(position);
      viewHolder.name.setText(item.fileName);
      // The front of the icon shows the file extension taken from fileName.
      viewHolder.icon.setText(FileUtils.getFileExtension(item.fileName));
      viewHolder.time.setText(TimeUtils.getDateTime(item.recordTimestampMillis));
      viewHolder.duration.setText(TimeUtils.getTimeDuration(item.recordLengthInMillis));
      viewHolder.size.setText(TextFormatter.formatSize(item.fileSizeInBytes));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    RecyclerView.ViewHolder holder;
    if (viewType == R.layout.audio_list_ad) {
      View view = layoutInflater.inflate(R.layout.audio_list_ad, parent, false);
      // Creating the ad row is where the ad is created and loaded into the inflated layout;
      // attaching and detaching the row then resume and pause it.
      adViewManager.maybeCreateAd((ViewGroup) view);
      adViewManager.maybeLoadAd();
      holder = new AudioListAdHolder(view);
    } else {
      View view = layoutInflater.inflate(R.layout.audio_list_item, parent, false);
      holder = new AudioItemViewHolder(view, listener, multiSelector, popupMenuRes);
    }
    return holder;
  }

  public void removeItem(int index) {
    items.remove(index);
    // Emptying the list with the ad enabled drops getItemCount from 2 to 0, so both rows are
    // removed in one range.
    if (items.isEmpty() && adViewManager.isEnabled()) {
      notifyItemRangeRemoved(0, 2);  // the ad row goes with the last item
    } else {
      notifyItemRemoved(itemIndexToAdapterPosition(index));
    }
  }

  private void remove(@NonNull AudioRecordMetadata item) {
    int position = items.indexOf(item);
    items.remove(position);
    if (items.isEmpty() && adViewManager.isEnabled()) {
      notifyItemRangeRemoved(0, 2);  // the ad row goes with the last item
    } else {
      notifyItemRemoved(itemIndexToAdapterPosition(position));
    }
  }

  private void moveItem(int fromPosition, int toPosition) {
    // Removes the record and reinserts it at toPosition, then reports the move with both indexes
    // shifted by the ad offset.
    AudioRecordMetadata item = items.remove(fromPosition);
    items.add(toPosition, item);
    notifyItemMoved(itemIndexToAdapterPosition(fromPosition), itemIndexToAdapterPosition(toPosition));
  }

  public boolean sort(int sortOrder) {
    // Returns false without touching the list when the requested order is already set; otherwise
    // items is re-sorted in place and every row refreshed.
    if (comparator.getOrder() == sortOrder) {
      return false;
    }
    comparator.setOrder(sortOrder);
    Collections.sort(items, comparator);
    notifyDataSetChanged();
    return true;
  }

  public void swapData(List<AudioRecordMetadata> newItems) {
    // Only the list is copied into originalItems; the records themselves are shared. The copy is
    // sorted with the current comparator before the diff.
    swapAndSortData(originalItems, newItems);
    animateToData(originalItems);
  }

  private void swapAndSortData(@NonNull List<AudioRecordMetadata> dest,
                               @NonNull List<AudioRecordMetadata> source) {
    dest.clear();
    dest.addAll(source);
    Collections.sort(dest, comparator);
  }

  public void updateItem(int index, @NonNull AudioRecordMetadata item) {
    // Replaces the record at a list index and rebinds only its row.
    items.set(index, item);
    notifyItemChanged(itemIndexToAdapterPosition(index));
  }
}
