/*
 * Groups integer defaults for recording, size and heap sampling limits as constants.
 */
package com.alvero.controller;

public class LimitDefaults {
    public static final int DEFAULT_RECORD_EACH = 10;
    public static final int DEFAULT_SIZE_LIMIT = 4096;
    public static final int DEFAULT_HEAP_SAMPLING_INTERVAL = 131072;
}
