/*
 * Turns a byte count into text with one decimal, dividing by 1024 until the value drops below 1024
 * or the unit reaches GB.
 */
package ixlevel.utils.string;

import java.util.Locale;

public final class TextFormatter {
  private static final String[] UNITS = {"B", "KB", "MB", "GB"};

  private TextFormatter() {
  }

  /**
   * A size in bytes as readable text, e.g. 1536 gives "1.5 KB".
   */
  public static String formatSize(long bytes) {
    if (bytes < 1024) {
      return bytes + " " + UNITS[0];
    }
    double size = bytes;
    int unit = 0;
    // The unit stops at GB, so 2 TB gives "2048.0 GB".
    while (size >= 1024 && unit < UNITS.length - 1) {
      size /= 1024;
      unit++;
    }
    return String.format(Locale.getDefault(), "%.1f %s", size, UNITS[unit]);
  }
}
