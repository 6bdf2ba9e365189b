package ixlevel.utils.resource;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Closes the stream, if any, and ignores a failure to close it.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing to do
    }
  }
}
