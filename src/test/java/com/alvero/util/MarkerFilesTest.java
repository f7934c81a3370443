/*
 * Checks that MarkerFiles names a marker by prefix plus number and lists it by that prefix, and
 * that on Windows it puts the marker in a new folder inside the temp subfolder of the directory
 * given to setWindowsDir.
 */
package com.alvero.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MarkerFilesTest {
  @Test
  void createdMarkerIsListedForItsPrefix() {
    // The pid in the prefix keeps markers from other test JVMs out of the listing.
    final String prefix = ".marker_test_" + ProcessHandle.current().pid() + "_";
    final File marker = MarkerFiles.createMarker(prefix, 10001);
    try {
      assertNotNull(marker);
      assertEquals(prefix + "10001", marker.getName());
      assertEquals(Arrays.asList(marker), Arrays.asList(MarkerFiles.getMarkerFiles(prefix)));
    } finally {
      marker.delete();
    }
  }

  @Test
  void windowsMarkerIsCreatedInANewSubfolderOfTemp(@TempDir File windowsDir) throws Exception {
    assertTrue(new File(windowsDir, "temp").mkdir());
    // Constants reads os.name once, so the Windows branch runs in a child JVM
    final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Dos.name=Windows 10", "-cp", System.getProperty("java.class.path"), WindowsMarker.class.getName(),
      windowsDir.getPath()).redirectErrorStream(true).start();
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    // The child prints only the path, so the output must equal it; this prefix has no trailing
    // underscore, so the name is the prefix joined directly to 10001.
    assertEquals(new File(windowsDir, "temp/.yjp/.marker_test10001").getPath(), output);
  }

  /**
   * Child entry point: points MarkerFiles at the folder given as the first argument, creates a
   * marker, and prints its path, or no marker, with no trailing newline.
   */
  static final class WindowsMarker {
    public static void main(String[] args) {
      MarkerFiles.setWindowsDir(args[0]);
      final File marker = MarkerFiles.createMarker(".marker_test", 10001);
      System.out.print(marker != null && marker.isFile() ? marker.getPath() : "no marker");
    }
  }
}
