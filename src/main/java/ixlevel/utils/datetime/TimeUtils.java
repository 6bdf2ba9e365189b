package ixlevel.utils.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

  private TimeUtils() {
  }

  /**
   * A duration as "HH:MM:SS", e.g. 0 gives "00:00:00".
   */
  public static String getTimeDuration(long millis) {
    return formatTimeToHHMMSS((int) (millis / 1000));
  }

  public static String formatTimeToHHMMSS(int seconds) {
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
            seconds % 60);
  }

  /**
   * The current time as "yyyyMMdd_HHmmss", usable in a file name.
   */
  public static String getCurrentTimeStringForFileName() {
    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
  }

  /**
   * The date and time in the user's locale.
   */
  public static String getDateTime(long millis) {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(new Date(millis));
  }
}
