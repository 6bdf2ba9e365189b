package ixlevel.utils.string;

import java.util.Formatter;

/**
 * Formats text again and again with one buffer, so that frequent updates (a moving slider) do not
 * create a formatter each time. Not thread safe.
 */
public final class StringFormatter {
  private final StringBuilder builder = new StringBuilder();
  private final Formatter formatter = new Formatter(builder);

  public String format(String format, Object... args) {
    builder.setLength(0);
    formatter.format(format, args);
    return builder.toString();
  }
}
