package com.alvero.util;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MarkerFilesTest {
  @Test
  void createdMarkerIsListedForItsPrefix() {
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
}
