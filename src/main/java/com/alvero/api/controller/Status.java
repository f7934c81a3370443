/*
 * Built by Gson from the getStatus answer. Each query method tests bits of the one flags word
 * through ProfilingFlags, so all answers describe the same moment. The settings object is the only
 * part that changes after decoding: getAllocationRecordingSettings rewrites its mode from the
 * flags on every call and hands out that same instance.
 */
package com.alvero.api.controller;

import com.alvero.controller.ProfilingFlags;
import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent's answer: one profiling-flags word, read through {@link ProfilingFlags}, with the pid,
 * the application name and the settings of the last allocation recording beside it; the flags give
 * those settings' mode.
 */
public final class Status {
    @Expose
    private long pid;
    @Expose
    @Nullable
    private String appName;
    @Expose
    private long profilingFlags;
    /**
     * Initialized so that an answer without this member still leaves a non-null object, since Gson
     * runs the no-argument constructor of Status.
     */
    @Expose
    @NotNull
    private AllocationRecordingSettings allocationRecordingSettings = new AllocationRecordingSettings();

    public long getPid() {
        return pid;
    }

    @Nullable
    public String getAppName() {
        return appName;
    }

    /**
     * Returns the shared field, not a copy, so callers holding it see the mode rewritten by later
     * calls, and any mode the agent sent is replaced.
     */
    @NotNull
    public AllocationRecordingSettings getAllocationRecordingSettings() {
        return allocationRecordingSettings.setMode(getAllocationRecordingMode());
    }

    /**
     * The checks run in a fixed order and the first true one wins, so a word passing both the
     * exact-stacks and the counting checks yields EXACT_STACKS; a word passing none yields null.
     */
    @Nullable
    private AllocationRecordingMode getAllocationRecordingMode() {
        if (ProfilingFlags.isAllocationRecordingOnly(profilingFlags)) return AllocationRecordingMode.EXACT_STACKS;
        if (ProfilingFlags.isAllocationRecordingSampled(profilingFlags)) return AllocationRecordingMode.SAMPLED_STACKS;
        if (ProfilingFlags.isAllocationObjectCounting(profilingFlags)) return AllocationRecordingMode.COUNTING;
        if (ProfilingFlags.isAllocationHeapSampling(profilingFlags)) return AllocationRecordingMode.HEAP_SAMPLING;
        return null;
    }

    public boolean isAllocationRecording() {
        return ProfilingFlags.isAllocationRecording(profilingFlags);
    }

    /**
     * Tracing and call counting are tested directly, without the CPU-profiling-only check that all
     * three sampling queries add.
     */
    public boolean isTracing() {
        return ProfilingFlags.isCpuTracingMode(profilingFlags);
    }

    /**
     * Plain sampling needs the no-async sampling mode as well as the CPU-profiling-only check.
     */
    public boolean isSampling() {
        return ProfilingFlags.isCpuProfilingOnly(profilingFlags) && ProfilingFlags.isSamplingModeNone(profilingFlags);
    }

    public boolean isAsyncSamplingCpu() {
        return ProfilingFlags.isCpuProfilingOnly(profilingFlags) && ProfilingFlags.isSamplingModeAsyncCpu(profilingFlags);
    }

    public boolean isAsyncSamplingPeriodic() {
        return ProfilingFlags.isCpuProfilingOnly(profilingFlags) && ProfilingFlags.isSamplingModeAsyncPeriodic(profilingFlags);
    }

    public boolean isCallCounting() {
        return ProfilingFlags.isCpuCallCountingMode(profilingFlags);
    }

    public boolean isMonitorProfiling() {
        return ProfilingFlags.isMonitorsRecorded(profilingFlags);
    }

    public boolean isStackTelemetry() {
        return ProfilingFlags.isStackTelemetry(profilingFlags);
    }

    /**
     * Controller has no command that changes this state; it is only reported here.
     */
    public boolean isExceptionProfiling() {
        return ProfilingFlags.isExceptionProfiling(profilingFlags);
    }
}
