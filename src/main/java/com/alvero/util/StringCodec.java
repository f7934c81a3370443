/*
 * String helpers: removing one leading prefix, and parsing a decimal int that falls back to a
 * default instead of throwing.
 */
package com.alvero.util;

public final class StringCodec {
  private StringCodec() {
  }

  public static String stripPrefix(String s, String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static int toIntOrDefault(String s, int defaultValue) {
    final Integer value = toIntegerOrNull(s);
    return value != null ? value : defaultValue;
  }

  /**
   * Null input also gives null, because Integer.valueOf(null) throws NumberFormatException.
   */
  public static Integer toIntegerOrNull(String s) {
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
