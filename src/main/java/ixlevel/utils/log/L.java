package ixlevel.utils.log;

import android.util.Log;

/**
 * Log helper. The tag is the simple name of the given class, or of the given object's class.
 */
public final class L {
  private static final String TAG = "ixlevel";

  private L() {
  }

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static void d(Object tag, String msg) {
    Log.d(tagOf(tag), msg);
  }

  public static void e(String msg) {
    Log.e(TAG, msg);
  }

  public static void e(Object tag, String msg) {
    Log.e(tagOf(tag), msg);
  }

  private static String tagOf(Object tag) {
    final Class<?> clazz = tag instanceof Class ? (Class<?>) tag : tag.getClass();
    // anonymous classes have no simple name
    final String name = clazz.getSimpleName();
    return name.isEmpty() ? clazz.getName() : name;
  }
}
