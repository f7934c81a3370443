/*
 * Gson target for the allocation totals answer: a count of created objects and their total size,
 * both read-only.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;

public final class TotalCreatedObjects {
    @Expose
    private long count;
    @Expose
    private long size;

    public long getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
}
