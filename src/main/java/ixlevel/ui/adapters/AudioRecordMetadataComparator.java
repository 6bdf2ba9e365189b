package ixlevel.ui.adapters;

import android.support.annotation.Nullable;

import java.util.Comparator;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.utils.Utils;

/**
 * Orders 0–5 are the cases below. Any other value sorts oldest first, the same as 1. Descending
 * orders swap the arguments.
 */
public final class AudioRecordMetadataComparator implements Comparator<AudioRecordMetadata> {

  private int order;

  public AudioRecordMetadataComparator(int sortingOrder) {
    order = sortingOrder;
  }

  /**
   * A null name sorts before any non-null name, and two null names compare equal. Non-null names
   * compare without regard to case, so "abc" and "ABC" compare equal.
   */
  private static int compareStringIgnoreCase(@Nullable String str1, @Nullable String str2) {
    if (str1 == null) {
      return str2 == null ? 0 : -1;
    } else if (str2 == null) {
      return 1;
    } else {
      return str1.compareToIgnoreCase(str2);
    }
  }

  public int getOrder() {
    return order;
  }

  /**
   * Only affects later sorts. AudioAdapter.sort resorts right after setting it.
   */
  public void setOrder(int sortingOrder) {
    order = sortingOrder;
  }

  @Override
  public int compare(AudioRecordMetadata o1, AudioRecordMetadata o2) {
    int result;
    switch (order) {
      // newest first
      case 0: {
        result = Utils.signum(o2.recordTimestampMillis, o1.recordTimestampMillis);
        break;
      }

      // oldest first
      case 1: {
        result = Utils.signum(o1.recordTimestampMillis, o2.recordTimestampMillis);
        break;
      }

      // largest first
      case 2: {
        result = Utils.signum(o2.fileSizeInBytes, o1.fileSizeInBytes);
        break;
      }

      // smallest first
      case 3: {
        result = Utils.signum(o1.fileSizeInBytes, o2.fileSizeInBytes);
        break;
      }

      // name, descending
      case 4: {
        result = compareStringIgnoreCase(o2.fileName, o1.fileName);
        break;
      }

      // name, ascending
      case 5: {
        result = compareStringIgnoreCase(o1.fileName, o2.fileName);
        break;
      }

      default: {
        result = Utils.signum(o1.recordTimestampMillis, o2.recordTimestampMillis);
        break;
      }
    }
    return result;
  }
}
