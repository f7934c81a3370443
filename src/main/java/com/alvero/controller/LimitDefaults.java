package com.alvero.controller;

/**
 * BUFFER_SIZE_128K equals SnapshotDefaults.BUFFER_128K but is an int rather than a long.
 */
public class LimitDefaults {
    public static final int DEFAULT_RETRY_COUNT = 10;
    public static final int BUFFER_SIZE_4K = 4096;
    public static final int BUFFER_SIZE_128K = 131072;
}
