/*
 * Describes one snapshot as an immutable record of its timestamp, application name, optional
 * comment, size, thread count, compression flag and file entries.
 */
package com.alvero.controller;

import com.alvero.ak.ArrayChecks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotInfo {
    public final long timestamp;
    @NotNull
    public final String appName;
    @Nullable
    public final String comment;
    public final long size;
    public final int threadCount;
    public final boolean compressed;
    public final FileEntry[] files;

    public SnapshotInfo(long timestamp,
                        @NotNull String appName,
                        @Nullable String comment,
                        long size,
                        int threadCount,
                        boolean compressed,
                        @NotNull FileEntry[] files) {
        if (appName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (files == null) {
            throw new IllegalArgumentException("Parameter 7 must not be null");
        }
        // Runs the shared element check on files before any field is set; the array itself is
        // stored as passed, not copied, so later changes to it show through this object.
        ArrayChecks.checkElements(files);
        this.timestamp = timestamp;
        this.appName = appName;
        this.comment = comment;
        this.size = size;
        this.threadCount = threadCount;
        this.compressed = compressed;
        this.files = files;
    }
}
