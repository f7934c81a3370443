/*
 * Defines the bit layout of a long profiling-flags word and decodes it with static predicates.
 * Single bits are combined into masks for three groups: allocation recording, CPU mode and
 * sampling mode. The "Only" and mode predicates compare the masked group against one exact
 * combination, so a mode matches only when no other bit of its group is set. The remaining bits,
 * such as monitors or deadlock detection, are tested alone. getFlagNames maps single bit values to
 * display names.
 */
package com.alvero.controller;

import java.util.HashMap;

public class ProfilingFlags {
    /**
     * Every bit constant below except SAMPLING_MODE_NONE is a distinct power of two, so any set of
     * them can be combined with | and tested with & without overlap.
     */
    private static final long ALLOCATION_RECORDING_BIT = 2;
    private static final long ALLOCATION_RECORDING_SAMPLED_STACKS_BIT = 8192;
    private static final long ALLOCATION_RECORDING_OBJECT_COUNTING_BIT = 16384;
    private static final long ALLOCATION_RECORDING_HEAP_SAMPLING_BIT = 524288;
    private static final long CPU_PROFILING_BIT = 4;
    private static final long CPU_TRACING_BIT = 8;
    private static final long CPU_CALL_COUNTING_BIT = 4096;
    public static final long SAMPLING_MODE_ASYNC_CPU = 131072;
    public static final long SAMPLING_MODE_ASYNC_PERIODIC = 262144;
    /**
     * Zero means neither sampling bit is set.
     */
    public static final long SAMPLING_MODE_NONE = 0;
    public static final long MONITORS_BIT = 128;
    public static final long INTERNAL_ERROR_BIT = 256;
    public static final long STACK_TELEMETRY_BIT = 512;
    public static final long EXCEPTION_PROFILING_BIT = 1024;
    public static final long DEADLOCK_DETECTED_BIT = 2048;
    public static final long TRACING_WILL_START_BIT = 32768;

    public static final long FLAG_BIT_65536 = 65536;

    /**
     * Equals 2 | 8192 | 16384 | 524288 = 540674; any allocation bit set makes
     * isAllocationRecording true.
     */
    public static final long ALLOCATION_RECORDING_MASK = ALLOCATION_RECORDING_BIT
            | ALLOCATION_RECORDING_SAMPLED_STACKS_BIT
            | ALLOCATION_RECORDING_OBJECT_COUNTING_BIT
            | ALLOCATION_RECORDING_HEAP_SAMPLING_BIT;

    public static final long ALLOCATION_RECORDING_ONLY = ALLOCATION_RECORDING_BIT;
    /**
     * Each allocation variant includes the base bit 2; for example, the sampled mode is 2 | 8192 =
     * 8194.
     */
    public static final long ALLOCATION_RECORDING_SAMPLED = ALLOCATION_RECORDING_BIT | ALLOCATION_RECORDING_SAMPLED_STACKS_BIT;
    public static final long ALLOCATION_RECORDING_OBJECT_COUNTING = ALLOCATION_RECORDING_BIT | ALLOCATION_RECORDING_OBJECT_COUNTING_BIT;
    public static final long ALLOCATION_RECORDING_HEAP_SAMPLING = ALLOCATION_RECORDING_BIT | ALLOCATION_RECORDING_HEAP_SAMPLING_BIT;

    public static final long CPU_MODE_MASK = CPU_PROFILING_BIT | CPU_TRACING_BIT | CPU_CALL_COUNTING_BIT;
    public static final long CPU_PROFILING_MODE = CPU_PROFILING_BIT;
    /**
     * Tracing and call counting both include the profiling bit: tracing is 4 | 8 = 12 and call
     * counting is 4 | 4096 = 4100.
     */
    public static final long CPU_TRACING_MODE = CPU_PROFILING_BIT | CPU_TRACING_BIT;
    public static final long CPU_CALL_COUNTING_MODE = CPU_PROFILING_BIT | CPU_CALL_COUNTING_BIT;
    /**
     * When both sampling bits are set, giving 393216, none of the three sampling predicates
     * returns true.
     */
    public static final long SAMPLING_MODE_MASK = SAMPLING_MODE_ASYNC_CPU | SAMPLING_MODE_ASYNC_PERIODIC;

    public static boolean isStackTelemetry(long profilingFlags) {
        return (profilingFlags & STACK_TELEMETRY_BIT) != 0;
    }

    public static boolean isMonitorsRecorded(long profilingFlags) {
        return (profilingFlags & MONITORS_BIT) != 0;
    }

    public static boolean isExceptionProfiling(long profilingFlags) {
        return (profilingFlags & EXCEPTION_PROFILING_BIT) != 0;
    }

    public static boolean isAllocationRecording(long profilingFlags) {
        return (profilingFlags & ALLOCATION_RECORDING_MASK) != 0;
    }

    public static boolean isAllocationRecordingOnly(long profilingFlags) {
        // Exact match on the group: flags 8194 mask to 8194, which is not 2, so this returns false
        // while isAllocationRecordingSampled returns true.
        return (profilingFlags & ALLOCATION_RECORDING_MASK) == ALLOCATION_RECORDING_ONLY;
    }

    public static boolean isAllocationRecordingSampled(long profilingFlags) {
        return (profilingFlags & ALLOCATION_RECORDING_MASK) == ALLOCATION_RECORDING_SAMPLED;
    }

    public static boolean isAllocationObjectCounting(long profilingFlags) {
        return (profilingFlags & ALLOCATION_RECORDING_MASK) == ALLOCATION_RECORDING_OBJECT_COUNTING;
    }

    public static boolean isAllocationHeapSampling(long profilingFlags) {
        return (profilingFlags & ALLOCATION_RECORDING_MASK) == ALLOCATION_RECORDING_HEAP_SAMPLING;
    }

    public static boolean isCpuProfiling(long profilingFlags) {
        // Tests only the profiling bit, so unlike isCpuProfilingOnly it is also true in tracing
        // and call counting modes.
        return (profilingFlags & CPU_PROFILING_BIT) != 0;
    }

    public static boolean isCpuProfilingOnly(long profilingFlags) {
        // For flags 12, the CPU mask of 4108 leaves 12, not 4, so this returns false and
        // isCpuTracingMode returns true.
        return (profilingFlags & CPU_MODE_MASK) == CPU_PROFILING_MODE;
    }

    public static boolean isCpuTracingMode(long profilingFlags) {
        return (profilingFlags & CPU_MODE_MASK) == CPU_TRACING_MODE;
    }

    public static boolean isCpuCallCountingMode(long profilingFlags) {
        return (profilingFlags & CPU_MODE_MASK) == CPU_CALL_COUNTING_MODE;
    }

    public static boolean isDeadlockDetected(long profilingFlags) {
        return (profilingFlags & DEADLOCK_DETECTED_BIT) != 0;
    }

    public static boolean isSamplingModeNone(long profilingFlags) {
        return (profilingFlags & SAMPLING_MODE_MASK) == SAMPLING_MODE_NONE;
    }

    public static boolean isSamplingModeAsyncCpu(long profilingFlags) {
        return (profilingFlags & SAMPLING_MODE_MASK) == SAMPLING_MODE_ASYNC_CPU;
    }

    public static boolean isSamplingModeAsyncPeriodic(long profilingFlags) {
        return (profilingFlags & SAMPLING_MODE_MASK) == SAMPLING_MODE_ASYNC_PERIODIC;
    }

    public static boolean isCpuTracingEnabled(long profilingFlags) {
        // Unlike isCpuTracingMode, this ignores the profiling and call counting bits, so 8 alone
        // and 4108 both return true.
        return (profilingFlags & CPU_TRACING_BIT) != 0;
    }

    public static boolean isCpuCallCountingEnabled(long profilingFlags) {
        return (profilingFlags & CPU_CALL_COUNTING_BIT) != 0;
    }

    /**
     * Builds a new map on each call, keyed by single bit values only, so combined modes such as 12
     * have no entry.
     */
    public static HashMap<Long, String> getFlagNames() {
        HashMap<Long, String> res = new HashMap<Long, String>();
        res.put(ALLOCATION_RECORDING_BIT, "ALLOCATION_RECORDING_BIT");
        res.put(ALLOCATION_RECORDING_SAMPLED_STACKS_BIT, "ALLOCATION_RECORDING_SAMPLED_STACKS_BIT");
        res.put(ALLOCATION_RECORDING_OBJECT_COUNTING_BIT, "ALLOCATION_RECORDING_OBJECT_COUNTING_BIT");
        res.put(ALLOCATION_RECORDING_HEAP_SAMPLING_BIT, "ALLOCATION_RECORDING_HEAP_SAMPLING_BIT");

        res.put(CPU_PROFILING_BIT, "CPU_PROFILING_BIT");
        res.put(CPU_TRACING_BIT, "CPU_TRACING_BIT");
        res.put(CPU_CALL_COUNTING_BIT, "CPU_CALL_COUNTING_BIT");

        res.put(SAMPLING_MODE_ASYNC_CPU, "SAMPLING_MODE_ASYNC_CPU");
        res.put(SAMPLING_MODE_ASYNC_PERIODIC, "SAMPLING_MODE_ASYNC_PERIODIC");

        res.put(MONITORS_BIT, "MONITORS_BIT");
        res.put(INTERNAL_ERROR_BIT, "INTERNAL_ERROR_BIT");
        res.put(STACK_TELEMETRY_BIT, "STACK_TELEMETRY");
        res.put(EXCEPTION_PROFILING_BIT, "EXCEPTION_PROFILING");

        res.put(DEADLOCK_DETECTED_BIT, "DEADLOCK_DETECTED");
        res.put(TRACING_WILL_START_BIT, "TRACING_WILL_START");
        return res;
    }
}
