/*
 * Turns command-line arguments into a single call on a profiler agent controller and prints the
 * result to standard output. main first installs the usage text, then builds a Controller from the
 * --host, --port and --reverse-proxy-path options. Only after that does runCommand take the first
 * argument not starting with "--" as the command, lowercase it and check any trailing modifiers.
 * It then dispatches through an if-else chain to exactly one Controller call. Missing, unknown or
 * malformed commands go to standard error, and most of them end the process with exit status 1.
 */
package com.alvero.controller.cli;

import com.alvero.util.cli.CommandLine;
import com.alvero.util.StringCodec;
import com.alvero.api.controller.AllocationRecordingMode;
import com.alvero.api.controller.AllocationRecordingSettings;
import com.alvero.api.controller.Controller;
import com.alvero.api.controller.CpuProfilingSettings;
import com.alvero.api.controller.Status;
import com.alvero.controller.LimitDefaults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;

/**
 * <pre>{@code
 * java -jar yjp-controller-api-redist.jar --host=HOST_IP_OR_NAME --port=PORT COMMAND
 * }</pre>
 * <ul>
 * <li>{@code --host} - optional host (address, name) specification;
 * if not specified, IP address of the loopback interface will be used.
 * <li>{@code --port} - optional port specification; if not specified, 10001 will be used.
 * <li>{@code COMMAND} - command to execute.
 * </ul>
 */
public class ControllerCli {
    /**
     * Command names matched against the lowercased command argument. Several are aliases that
     * runCommand accepts but the usage text never lists: print-current-status, start-cpu-sampling,
     * start-cpu-tracing, start-cpu-call-counting, enable-stack-telemetry and
     * disable-stack-telemetry.
     */
    private static final String STATUS = "status";
    private static final String PRINT_CURRENT_STATUS = "print-current-status";
    private static final String CAPTURE_PERFORMANCE_SNAPSHOT = "capture-performance-snapshot";
    private static final String CAPTURE_MEMORY_SNAPSHOT = "capture-memory-snapshot";
    private static final String CAPTURE_HPROF_SNAPSHOT = "capture-hprof-snapshot";
    private static final String START_SAMPLING = "start-sampling";
    private static final String START_CPU_SAMPLING = "start-cpu-sampling";
    private static final String START_ASYNC_SAMPLING_CPU = "start-async-sampling-cpu";
    private static final String START_ASYNC_SAMPLING_PERIODIC = "start-async-sampling-periodic";
    private static final String START_TRACING = "start-tracing";
    private static final String START_CPU_TRACING = "start-cpu-tracing";
    private static final String START_CALL_COUNTING = "start-call-counting";
    private static final String START_CPU_CALL_COUNTING = "start-cpu-call-counting";
    /**
     * Not a command but the only modifier accepted after a command, and only after one of the
     * three allocation recording forms; it switches the recording mode to SAMPLED_STACKS.
     */
    private static final String ALLOC_SAMPLED = "alloc-sampled";
    private static final String STOP_CPU_PROFILING = "stop-cpu-profiling";
    private static final String CLEAR_CPU_DATA = "clear-cpu-data";
    private static final String START_ALLOC_RECORDING_ALL = "start-alloc-recording-all";
    private static final String START_ALLOC_RECORDING_ADAPTIVE = "start-alloc-recording-adaptive";
    /**
     * Both prefixes end in '=' and are matched with startsWith, so the parameters travel inside
     * the same argument, as in start-alloc-recording=10,4096; neither prefix is a prefix of the
     * other, so their order in the dispatch chain does not matter.
     */
    private static final String START_ALLOC_RECORDING_PREFIX = "start-alloc-recording=";
    private static final String START_ALLOC_HEAP_SAMPLING_PREFIX = "start-alloc-heap-sampling=";
    private static final String START_ALLOC_OBJECT_COUNTING = "start-alloc-object-counting";
    private static final String STOP_ALLOC_RECORDING = "stop-alloc-recording";
    private static final String CLEAR_ALLOC_DATA = "clear-alloc-data";
    private static final String PRINT_ALLOC_OBJECT_COUNT = "print-alloc-object-count";
    private static final String PRINT_ALLOC_OBJECT_SIZE = "print-alloc-object-size";
    private static final String START_MONITOR_PROFILING = "start-monitor-profiling";
    private static final String STOP_MONITOR_PROFILING = "stop-monitor-profiling";
    private static final String CLEAR_MONITOR_DATA = "clear-monitor-data";
    private static final String START_STACK_TELEMETRY = "start-stack-telemetry";
    private static final String ENABLE_STACK_TELEMETRY = "enable-stack-telemetry";
    private static final String STOP_STACK_TELEMETRY = "stop-stack-telemetry";
    private static final String DISABLE_STACK_TELEMETRY = "disable-stack-telemetry";
    private static final String FORCE_GC = "force-gc";
    private static final String CLEAR_CHARTS = "clear-charts";

    @NotNull
    private static String usageText() {
        // The text is assembled from the command constants and the LimitDefaults values, so the
        // listed names and the adaptive and heap sampling examples follow any change to those
        // constants.
        String usage = "java -jar yjp-controller-api-redist.jar [--host=<host>] [--port=<port>] [--reverse-proxy-path=<path>] <command>\n\n" +
                "--host - IP address or name of the host where the profiler agent runs.\n" +
                "If not specified, then IP address of the loopback interface will be used.\n\n" +
                "--port - Port which the profiler agent listens. If not specified, then 10001 will be used.\n\n" +
                "--reverse-proxy-path - Optional reverse HTTP proxy path.\n" +
                "Specify it, if you access the profiler agent through the reverse HTTP proxy.\n\n" +
                "<command> is one of:\n\n" +
                STATUS + "\n" +
                CAPTURE_MEMORY_SNAPSHOT + "\n" +
                CAPTURE_HPROF_SNAPSHOT + "\n" +
                CAPTURE_PERFORMANCE_SNAPSHOT + "\n" +
                START_SAMPLING + "\n" +
                START_ASYNC_SAMPLING_CPU + "\n" +
                START_ASYNC_SAMPLING_PERIODIC + "\n" +
                START_TRACING + "\n" +
                START_CALL_COUNTING + "\n" +
                STOP_CPU_PROFILING + "\n" +
                CLEAR_CPU_DATA + "\n" +
                START_ALLOC_HEAP_SAMPLING_PREFIX + "<S>\n" +
                "  // record object allocation with the heap sampling interval <S>;\n" +
                "  // for example, use \"" + START_ALLOC_HEAP_SAMPLING_PREFIX + LimitDefaults.DEFAULT_HEAP_SAMPLING_INTERVAL + "\" to sample each " + formatSizeKb(LimitDefaults.DEFAULT_HEAP_SAMPLING_INTERVAL) + " of allocations\n" +
                START_ALLOC_RECORDING_PREFIX + "<N>,<B> [" + ALLOC_SAMPLED + "] \n" +
                "  // record all objects with size >= <B> bytes, and only each <N>-th smaller object\n" +
                START_ALLOC_RECORDING_ALL + " [" + ALLOC_SAMPLED + "] \n" +
                "  // record all objects; the same as \"" + START_ALLOC_RECORDING_PREFIX + "1,1\"\n" +
                START_ALLOC_RECORDING_ADAPTIVE + " [" + ALLOC_SAMPLED + "] \n" +
                "  // record all objects with size >= " + formatSizeKb(LimitDefaults.DEFAULT_SIZE_LIMIT) + ", and each " + LimitDefaults.DEFAULT_RECORD_EACH + "th smaller object;\n" +
                "  // the same as \"" + START_ALLOC_RECORDING_PREFIX + LimitDefaults.DEFAULT_RECORD_EACH + "," + LimitDefaults.DEFAULT_SIZE_LIMIT + "\"\n" +
                START_ALLOC_OBJECT_COUNTING + "\n  // record object allocation in the object counting mode\n" +
                STOP_ALLOC_RECORDING + "\n" +
                CLEAR_ALLOC_DATA + "\n" +
                PRINT_ALLOC_OBJECT_COUNT + "\n" +
                "  // get total count of all objects created during object allocation recording\n" +
                PRINT_ALLOC_OBJECT_SIZE + "\n" +
                "  // get total size in bytes of all objects created during object allocation recording in full mode\n" +
                START_MONITOR_PROFILING + "\n" +
                STOP_MONITOR_PROFILING + "\n" +
                CLEAR_MONITOR_DATA + "\n" +
                START_STACK_TELEMETRY + "\n" +
                STOP_STACK_TELEMETRY + "\n" +
                FORCE_GC + "\n" +
                CLEAR_CHARTS + "\n" +
                "\n" +
                "Examples:\n" +
                "java -jar yjp-controller-api-redist.jar --host=localhost --port=10001 " + CAPTURE_MEMORY_SNAPSHOT + "\n" +
                "java -jar yjp-controller-api-redist.jar --host=localhost " + START_SAMPLING + "\n";
        if (usage == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return usage;
    }

    @NotNull
    private static String formatSizeKb(int bytes) {
        // Integer division truncates toward zero, so 1536 bytes prints "1 KB" and anything under
        // 1024 bytes prints "0 KB".
        return (bytes / 1024) + " KB";
    }

    /**
     * Options must come before the command, because every argument after it goes through the
     * modifier check, including one that starts with "--". Each recognised command makes one
     * Controller call, and IOException from that call propagates to main.
     */
    private static void runCommand(@NotNull Controller controller, @NotNull CommandLine commandLine) throws IOException {
        if (controller == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (commandLine == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            // Scans from the left for the first argument without a "--" prefix; for the arguments
            // --host=h --port=1 status the command index becomes 2. If every argument is an
            // option, the index stays -1.
            int commandIndex = -1;
            int argIndex = 0;
            while (argIndex < commandLine.getArgumentCount()) {
                if (!commandLine.getArgument(argIndex).startsWith("--")) {
                    commandIndex = argIndex;
                    break;
                } else {
                    argIndex++;
                }
            }
            if (commandIndex == -1) {
                System.err.println("Command must be specified");
                System.exit(1);
                return;
            }
            // Lowercasing makes STATUS and status equivalent; the numeric parameters carried after
            // the = prefixes are unaffected.
            String command = commandLine.getArgument(commandIndex).toLowerCase();
            int modifierIndex = commandIndex + 1;
            // Stays null unless alloc-sampled follows the command, and is then passed to setMode
            // as null for the record-all, adaptive and parameterised recording commands. Heap
            // sampling and object counting set their own mode and ignore this value.
            AllocationRecordingMode allocationRecordingMode = null;
            // arguments after the command are only accepted as alloc-sampled for allocation recording commands
            while (modifierIndex < commandLine.getArgumentCount()) {
                String arg = commandLine.getArgument(modifierIndex);
                // Rejects the argument unless the command is one of the three allocation recording
                // forms and the argument is exactly alloc-sampled. Repeating alloc-sampled is
                // accepted and only sets the same mode again. A rejection prints usage and returns
                // without calling System.exit.
                if ((!START_ALLOC_RECORDING_ALL.equals(command) && !START_ALLOC_RECORDING_ADAPTIVE.equals(command) && !command.startsWith(START_ALLOC_RECORDING_PREFIX)) || !ALLOC_SAMPLED.equals(arg)) {
                    commandLine.printUsage(System.err);
                    return;
                }
                allocationRecordingMode = AllocationRecordingMode.SAMPLED_STACKS;
                modifierIndex++;
            }
            // Exactly one branch runs; the chain compares the command against each name or prefix
            // in turn and falls through to the unknown command report at the end.
            if (CAPTURE_MEMORY_SNAPSHOT.equals(command)) {
                System.out.println("Snapshot captured: " + controller.captureMemorySnapshot());
            } else if (CAPTURE_HPROF_SNAPSHOT.equals(command)) {
                System.out.println("Snapshot captured: " + controller.captureHprofSnapshot());
            } else if (CAPTURE_PERFORMANCE_SNAPSHOT.equals(command)) {
                System.out.println("Snapshot captured: " + controller.capturePerformanceSnapshot());
            } else if (START_SAMPLING.equals(command) || START_CPU_SAMPLING.equals(command)) {
                controller.startSampling(new CpuProfilingSettings());
                System.out.println("CPU sampling started");
            } else if (START_ASYNC_SAMPLING_CPU.equals(command)) {
                controller.startAsyncSamplingCpu(new CpuProfilingSettings());
                System.out.println("CPU sampling started (asynchronous, cpu)");
            } else if (START_ASYNC_SAMPLING_PERIODIC.equals(command)) {
                controller.startAsyncSamplingPeriodic(new CpuProfilingSettings());
                System.out.println("CPU sampling started (asynchronous, periodic)");
            } else if (START_TRACING.equals(command) || START_CPU_TRACING.equals(command)) {
                controller.startTracing(new CpuProfilingSettings());
                System.out.println("CPU tracing started");
            } else if (START_CALL_COUNTING.equals(command) || START_CPU_CALL_COUNTING.equals(command)) {
                controller.startCallCounting();
                System.out.println("Call counting started");
            } else if (STOP_CPU_PROFILING.equals(command)) {
                controller.stopCpuProfiling();
                System.out.println("CPU profiling stopped");
            } else if (CLEAR_CPU_DATA.equals(command)) {
                controller.clearCpuData();
                System.out.println("CPU profiling data cleared");
            } else if (START_ALLOC_RECORDING_ALL.equals(command)) {
                // Size limit 1 and record-each 1 mean every object, whatever its size, is
                // recorded, matching the "1,1" equivalence stated in the usage text.
                controller.startAllocationRecording(new AllocationRecordingSettings().setMode(allocationRecordingMode).setSizeLimit(1).setRecordEach(1));
                System.out.println("Allocation recording started (record all)");
            } else if (START_ALLOC_RECORDING_ADAPTIVE.equals(command)) {
                controller.startAllocationRecording(new AllocationRecordingSettings().setMode(allocationRecordingMode).setSizeLimit(LimitDefaults.DEFAULT_SIZE_LIMIT).setRecordEach(LimitDefaults.DEFAULT_RECORD_EACH));
                System.out.println("Allocation recording started (recordEach=" + LimitDefaults.DEFAULT_RECORD_EACH + ", sizeLimit=" + LimitDefaults.DEFAULT_SIZE_LIMIT + ")");
            } else if (command.startsWith(START_ALLOC_HEAP_SAMPLING_PREFIX)) {
                // Everything after the '=' is the interval text; for
                // start-alloc-heap-sampling=524288 that is "524288".
                String intervalText = StringCodec.stripPrefix(command, START_ALLOC_HEAP_SAMPLING_PREFIX);
                // The default -1 lies below the accepted range, so any text that yields no number
                // falls into the same error branch as an explicitly negative value; zero passes
                // the check.
                int interval = StringCodec.toIntOrDefault(intervalText, -1);
                if (interval < 0) {
                    System.err.println("Error: invalid parameters of " + START_ALLOC_HEAP_SAMPLING_PREFIX + ": heap sampling interval should be a non-negative number of bytes");
                    commandLine.printUsage(System.err);
                    System.exit(1);
                    return;
                }
                controller.startAllocationRecording(new AllocationRecordingSettings().setMode(AllocationRecordingMode.HEAP_SAMPLING).setHeapSamplingInterval(interval));
                System.out.println("Allocation recording started (heapSamplingInterval=" + interval + ")");
            } else if (command.startsWith(START_ALLOC_RECORDING_PREFIX)) {
                // String.split drops trailing empty strings, so "10," gives one element and
                // "10,20,30" gives three; only exactly two elements are parsed. Example:
                // start-alloc-recording=10,4096 gives recordEach 10 and sizeLimit 4096.
                String[] parameters = StringCodec.stripPrefix(command, START_ALLOC_RECORDING_PREFIX).split(",");
                Integer recordEach = (parameters.length == 2) ? StringCodec.toIntegerOrNull(parameters[0]) : null;
                Integer sizeLimit = (parameters.length == 2) ? StringCodec.toIntegerOrNull(parameters[1]) : null;
                // Covers both a wrong element count and an element that does not convert; unlike
                // heap sampling, no sign check is made here, so negative numbers that convert are
                // sent on.
                if (recordEach == null || sizeLimit == null) {
                    System.err.println("Error: invalid parameters of " + START_ALLOC_RECORDING_PREFIX);
                    commandLine.printUsage(System.err);
                    System.exit(1);
                    return;
                }
                controller.startAllocationRecording(new AllocationRecordingSettings().setMode(allocationRecordingMode).setSizeLimit(sizeLimit).setRecordEach(recordEach));
                System.out.println("Allocation recording started (recordEach=" + recordEach + ", sizeLimit=" + sizeLimit + ")");
            } else if (command.equals(START_ALLOC_OBJECT_COUNTING)) {
                controller.startAllocationRecording(new AllocationRecordingSettings().setMode(AllocationRecordingMode.COUNTING));
                System.out.println("Allocation recording started (object counting)");
            } else if (STOP_ALLOC_RECORDING.equals(command)) {
                controller.stopAllocationRecording();
                System.out.println("Allocation recording stopped");
            } else if (CLEAR_ALLOC_DATA.equals(command)) {
                controller.clearAllocationData();
                System.out.println("Allocation data cleared");
            } else if (PRINT_ALLOC_OBJECT_COUNT.equals(command)) {
                // The count and size commands each make a separate getTotalCreatedObjects call and
                // print only one field of the result.
                System.out.println(controller.getTotalCreatedObjects().getCount());
            } else if (PRINT_ALLOC_OBJECT_SIZE.equals(command)) {
                System.out.println(controller.getTotalCreatedObjects().getSize());
            } else if (START_MONITOR_PROFILING.equals(command)) {
                controller.startMonitorProfiling();
                System.out.println("Monitor profiling started");
            } else if (STOP_MONITOR_PROFILING.equals(command)) {
                controller.stopMonitorProfiling();
                System.out.println("Monitor profiling stopped");
            } else if (CLEAR_MONITOR_DATA.equals(command)) {
                controller.clearMonitorData();
                System.out.println("Monitor data cleared");
            } else if (FORCE_GC.equals(command)) {
                controller.forceGc();
                System.out.println("GC forced");
            } else if (START_STACK_TELEMETRY.equals(command) || ENABLE_STACK_TELEMETRY.equals(command)) {
                controller.startStackTelemetry();
                System.out.println("Stack telemetry started");
            } else if (STOP_STACK_TELEMETRY.equals(command) || DISABLE_STACK_TELEMETRY.equals(command)) {
                controller.stopStackTelemetry();
                System.out.println("Stack telemetry stopped");
            } else if (CLEAR_CHARTS.equals(command)) {
                controller.clearCharts();
                System.out.println("Telemetry charts cleared");
            } else if (STATUS.equals(command) || PRINT_CURRENT_STATUS.equals(command)) {
                // The address comes from the controller itself, so the printed host and port are
                // the values createController resolved, including the loopback and 10001 defaults.
                InetSocketAddress address = controller.getAddress();
                System.out.println("Host: " + address.getHostString());
                System.out.println("Agent port: " + address.getPort());
                Status status = controller.getStatus();
                System.out.println("PID: " + status.getPid());
                System.out.println("Name: " + status.getAppName());
                System.out.println();
                // The mode details are read only while recording is on; when recording is off, the
                // settings are not consulted at all.
                if (status.isAllocationRecording()) {
                    AllocationRecordingSettings settings = status.getAllocationRecordingSettings();
                    AllocationRecordingMode mode = settings.getMode();
                    // Stays null when the reported mode is null or is a constant the switch does
                    // not list, in which case the line prints just "on" with no parentheses.
                    String modeDescription = null;
                    if (mode != null) {
                        switch (mode) {
                            case COUNTING:
                                modeDescription = "object counting";
                                break;
                            case EXACT_STACKS:
                                modeDescription = "exact stacks, recordEach=" + settings.getRecordEach() + ", sizeLimit=" + settings.getSizeLimit();
                                break;
                            case SAMPLED_STACKS:
                                modeDescription = "sampled stacks, recordEach=" + settings.getRecordEach() + ", sizeLimit=" + settings.getSizeLimit();
                                break;
                            case HEAP_SAMPLING:
                                modeDescription = "heap sampling, heapSamplingInterval=" + settings.getHeapSamplingInterval();
                                break;
                        }
                    }
                    System.out.println("Allocation recording: on" + (modeDescription != null ? " (" + modeDescription + ")" : ""));
                } else {
                    System.out.println("Allocation recording: off");
                }
                // The checks run in a fixed order and the first true flag wins, so if the status
                // reported both tracing and sampling only tracing would be printed.
                if (status.isTracing()) {
                    System.out.println("CPU profiling: on (tracing)");
                } else if (status.isSampling()) {
                    System.out.println("CPU profiling: on (sampling)");
                } else if (status.isAsyncSamplingCpu()) {
                    System.out.println("CPU profiling: on (asynchronous CPU sampling)");
                } else if (status.isAsyncSamplingPeriodic()) {
                    System.out.println("CPU profiling: on (asynchronous periodic sampling)");
                } else if (status.isCallCounting()) {
                    System.out.println("CPU profiling: on (call counting)");
                } else {
                    System.out.println("CPU profiling: off");
                }
                if (status.isMonitorProfiling()) {
                    System.out.println("Monitor profiling: on");
                } else {
                    System.out.println("Monitor profiling: off");
                }
                if (status.isStackTelemetry()) {
                    System.out.println("Stack telemetry: on");
                } else {
                    System.out.println("Stack telemetry: off");
                }
                if (status.isExceptionProfiling()) {
                    System.out.println("Exception profiling: on");
                } else {
                    System.out.println("Exception profiling: off");
                }
            } else {
                // The echoed command is the lowercased form, not the argument exactly as typed.
                System.err.println("Unknown command \"" + command + "\"");
                commandLine.printUsage(System.err);
                System.exit(1);
            }
        }
    }

    @NotNull
    private static Controller createController(@NotNull CommandLine commandLine) {
        if (commandLine != null) {
            Controller controller = Controller.newBuilder().host(commandLine.getValue("--host", InetAddress.getLoopbackAddress().getHostAddress())).port(commandLine.getIntValue("--port", 10001)).reverseProxyPath(commandLine.getValueOrNull("--reverse-proxy-path")).build();
            if (controller == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return controller;
        }
        throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    public static void main(String[] args) throws IOException {
        // The usage text must be installed before any printUsage call, since every error path in
        // runCommand prints it.
        CommandLine commandLine = new CommandLine(args);
        commandLine.setUsage(usageText());
        // With no arguments at all, usage is printed and main returns normally, without exit
        // status 1.
        if (commandLine.isEmpty()) {
            commandLine.printUsage(System.err);
            return;
        }
        Controller controller;
        try {
            controller = createController(commandLine);
        } catch (CommandLine.ArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        runCommand(controller, commandLine);
    }
}
