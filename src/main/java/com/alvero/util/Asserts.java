/*
 * Throws IllegalArgumentException, not NullPointerException, when the given value is null.
 */
package com.alvero.util;

public final class Asserts {
  private Asserts() {
  }

  public static void notNull(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("Value must not be null");
    }
  }
}
