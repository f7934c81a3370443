package com.alvero.ak;

public final class ThreadUtils {
  private ThreadUtils() {
  }

  /**
   * Returns early when interrupted, keeping the thread's interrupted status.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // The throw cleared the flag, so it is set again for callers up the stack to see.
      Thread.currentThread().interrupt();
    }
  }
}
