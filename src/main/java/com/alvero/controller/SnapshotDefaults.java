/*
 * Holds a default snapshot name pattern with braced placeholders, and a ladder of power-of-two
 * buffer sizes from 1024 to 1048576.
 */
package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

public class SnapshotDefaults {
    @NotNull
    public static final String NAME_PATTERN = "{app_name}-{date}";
    public static final long BUFFER_1K = 1024;
    public static final long BUFFER_16K = 16384;
    public static final long BUFFER_64K = 65536;
    public static final long BUFFER_128K = 131072;
    public static final long BUFFER_256K = 262144;
    public static final long BUFFER_512K = 524288;
    public static final long BUFFER_1M = 1024 * 1024;
}
