package ixlevel.utils.assertion;

import android.os.Looper;
import android.util.Log;

/**
 * Debug checks. A failed check is logged with its stack trace and never thrown: the callers
 * check again and handle the bad case themselves.
 */
public final class Assertion {
  private static final String TAG = "Assertion";

  private Assertion() {
  }

  public static void assertTrue(boolean condition) {
    assertTrue(condition, "assertion failed");
  }

  public static void assertTrue(boolean condition, String message) {
    if (!condition) {
      fail(message);
    }
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      fail("unexpected null reference");
    }
    return reference;
  }

  public static void shouldNeverReachHere() {
    fail("should never reach here");
  }

  public static void shouldNeverReachHere(String message) {
    fail(message);
  }

  public static void assertMainThread() {
    assertTrue(Looper.myLooper() == Looper.getMainLooper(), "not on the main thread");
  }

  private static void fail(String message) {
    Log.e(TAG, message, new Throwable(message));
  }
}
