/*
 * Measures time since construction in whole milliseconds, using the monotonic nanosecond clock and
 * truncating.
 */
package com.alvero.ak;

public final class Stopwatch {
  private final long myStartNanos = System.nanoTime();

  public long elapsedMillis() {
    return (System.nanoTime() - myStartNanos) / 1000000L;
  }
}
