/*
 * Fixes two values at class load: whether the OS name starts with Windows, and the user's home
 * folder.
 */
package com.alvero;

import java.io.File;

public final class Constants {
  public static final boolean OS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
  public static final File SYSTEM_HOME = new File(System.getProperty("user.home"));

  private Constants() {
  }
}
