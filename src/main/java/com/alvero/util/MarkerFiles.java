/*
 * Creates, finds and lists empty marker files named by a prefix followed by a port number, all
 * kept in one markers directory. getMarkersDir picks and caches that directory, getMarkerFile
 * builds paths inside it, createMarker0 creates a file there, and getMarkerFiles lists files by
 * prefix. setWindowsDir changes the Windows base directory and clears the cache.
 */
package com.alvero.util;

import com.alvero.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

public final class MarkerFiles {
  public static final String PROFILER_UI_PREFIX = ".yjp_20071015_ui";
  public static final String AGENT_PREFIX = ".yjp_20080418_agent";
  public static final String IDE_PLUGIN_PREFIX = ".yjp_ide";

  /**
   * Parent directories are made first because the chosen directory may not exist yet. An already
   * existing file is returned without error, and the file is deleted when the JVM exits.
   */
  public static File createMarker0(String markerPrefix, int port) throws IOException {
    Asserts.notNull(markerPrefix);
    final File markerFile = getMarkerFile(markerPrefix, port);
    markerFile.getParentFile().mkdirs();
    markerFile.createNewFile();
    markerFile.deleteOnExit();
    return markerFile;
  }

  public static File getMarkerFile(String markerPrefix, int port) {
    return new File(getMarkersDir(), markerPrefix + port);
  }

  public static File createMarker(String markerPrefix, int port) {
    Asserts.notNull(markerPrefix);
    try {
      return createMarker0(markerPrefix, port);
    } catch (Exception ex) {
      return null;
    }
  }

  public static File[] getMarkerFiles(final String markerPrefix) {
    final ArrayList<File> markers = new ArrayList<File>();
    final File[] markerFiles = getMarkersDir().listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().startsWith(markerPrefix);
      }
    });

    // listFiles gives null when the directory is missing or unreadable, which yields an empty
    // array here.
    if (markerFiles != null) {
      for (final File markerFile : markerFiles) {
        if (markerFile.isFile()) {
          markers.add(markerFile);
        }
      }
    }

    return markers.toArray(new File[markers.size()]);
  }

  private static String ourWindowsDir;

  public static void setWindowsDir(String windowsDir) {
    ourWindowsDir = windowsDir;
    // Clearing the cache makes the next getMarkersDir call pick the directory again.
    ourMarkersDirCached = null;
  }

  private static File ourMarkersDirCached;

  /**
   * Windows with base C:\W and a writable C:\W\temp gives C:\W\temp\.yjp. Other systems use a
   * writable /tmp, and anything else falls back to SYSTEM_HOME.
   */
  public static final File getMarkersDir() {
    if (ourMarkersDirCached != null) return ourMarkersDirCached;
    File alternateDir = null;
    if (Constants.OS_WINDOWS) {
      if (ourWindowsDir != null) {
        final File tempDir = new File(ourWindowsDir, "temp");
        if (tempDir.isDirectory() && tempDir.canWrite()) alternateDir = new File(tempDir, ".yjp");
      }
    } else {
      final File tmpDir = new File("/tmp");
      if (tmpDir.isDirectory() && tmpDir.canWrite()) alternateDir = tmpDir;
    }
    ourMarkersDirCached = (alternateDir != null) ? alternateDir : Constants.SYSTEM_HOME;
    return ourMarkersDirCached;
  }
}
