package ixlevel.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

  private ExceptionUtils() {
  }

  /**
   * The stack trace of the given exception as text.
   */
  public static String convertExceptionToString(Throwable e) {
    final StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
