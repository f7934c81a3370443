/*
 * Parameters for starting allocation recording, sent as the request body by Controller and read
 * back inside Status. Every setter returns this, so a request can be built in one chained
 * expression, and no setter checks its value, so any int reaches the agent.
 */
package com.alvero.api.controller;

import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A null mode is sent as no mode at all; the agent then records exact stacks.
 */
public final class AllocationRecordingSettings {
    @Expose
    @Nullable
    private AllocationRecordingMode mode;
    /**
     * Primitive fields default to 0, so a value that was never set is still serialized, as 0.
     */
    @Expose
    private int sizeLimit;
    @Expose
    private int recordEach;
    @Expose
    private int heapSamplingInterval;

    @Nullable
    public AllocationRecordingMode getMode() {
        return mode;
    }

    @NotNull
    public AllocationRecordingSettings setMode(@Nullable AllocationRecordingMode mode) {
        this.mode = mode;
        return this;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    @NotNull
    public AllocationRecordingSettings setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    public int getRecordEach() {
        return recordEach;
    }

    @NotNull
    public AllocationRecordingSettings setRecordEach(int recordEach) {
        this.recordEach = recordEach;
        return this;
    }

    public int getHeapSamplingInterval() {
        return heapSamplingInterval;
    }

    @NotNull
    public AllocationRecordingSettings setHeapSamplingInterval(int heapSamplingInterval) {
        this.heapSamplingInterval = heapSamplingInterval;
        return this;
    }
}
