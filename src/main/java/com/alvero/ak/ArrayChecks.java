/*
 * Rejects an array with a null element, naming the first null index in the message; a null array
 * itself throws NullPointerException.
 */
package com.alvero.ak;

public final class ArrayChecks {
  private ArrayChecks() {
  }

  public static void checkElements(Object[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == null) {
        throw new IllegalArgumentException("Element " + i + " must not be null");
      }
    }
  }
}
