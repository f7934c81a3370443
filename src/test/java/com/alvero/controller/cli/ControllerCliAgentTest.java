/*
 * Runs ControllerCli.main inside this JVM against an agent that startAgent launches once through
 * Core, capturing System.out and System.err around every call. Tests compare the printed text with
 * exact lines or with fragments of the status report, so the CLI's wording is pinned down here.
 * All tests share that one agent, so profiling state left by one command or test is seen by the
 * next.
 */
package com.alvero.controller.cli;

import com.alvero.runtime.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every CLI command, through ControllerCli.main, against the agent stand-in started in this JVM.
 */
class ControllerCliAgentTest {
    /**
     * Set once in startAgent and passed as --port to every run.
     */
    private static int port;
    /**
     * Stderr of the latest run, for tests that check what the CLI logs.
     */
    private static String lastErr;

    @BeforeAll
    static void startAgent() throws Exception {
        port = Core.start(0, new File(System.getProperty("java.io.tmpdir"))).getPort();
    }

    private static String run(String... args) throws Exception {
        // The port option always comes first, so callers can add further options such as
        // --reverse-proxy-path before the command.
        List<String> all = new ArrayList<>(Arrays.asList("--port=" + port));
        all.addAll(Arrays.asList(args));
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            ControllerCli.main(all.toArray(new String[0]));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        lastErr = err.toString(StandardCharsets.UTF_8);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertContains(String expected, String actual) {
        assertTrue(actual.contains(expected), "expected <" + expected + "> in:\n" + actual);
    }

    @Test
    void statusShowsTheAgent() throws Exception {
        String status = run("print-current-status");
        // Host, agent port, this JVM's pid and the Name label must appear on consecutive lines in
        // this order.
        assertContains("Host: 127.0.0.1\nAgent port: " + port + "\nPID: " + ProcessHandle.current().pid() + "\nName: ", status);
        assertContains("Exception profiling: off", status);
    }

    @Test
    void snapshotsAreCapturedToFiles() throws Exception {
        // Each capture command must print the snapshot path; the file must exist and be non-empty,
        // and it is deleted afterwards.
        for (String command : new String[]{"capture-memory-snapshot", "capture-hprof-snapshot", "capture-performance-snapshot"}) {
            String output = run(command).trim();
            assertTrue(output.startsWith("Snapshot captured: "), output);
            File snapshot = new File(output.substring("Snapshot captured: ".length()));
            assertTrue(snapshot.isFile() && snapshot.length() > 0, output);
            snapshot.delete();
        }
    }

    @Test
    void cpuProfilingModesShowInStatus() throws Exception {
        // Each row is a command, its exact confirmation, and the CPU line that status must show
        // next; the starts follow each other with no stop between them, so status must always show
        // the latest mode.
        String[][] cases = {
                {"start-sampling", "CPU sampling started", "CPU profiling: on (sampling)"},
                {"start-async-sampling-cpu", "CPU sampling started (asynchronous, cpu)", "CPU profiling: on (asynchronous CPU sampling)"},
                {"start-async-sampling-periodic", "CPU sampling started (asynchronous, periodic)", "CPU profiling: on (asynchronous periodic sampling)"},
                {"start-cpu-tracing", "CPU tracing started", "CPU profiling: on (tracing)"},
                {"start-cpu-call-counting", "Call counting started", "CPU profiling: on (call counting)"},
                {"stop-cpu-profiling", "CPU profiling stopped", "CPU profiling: off"},
                {"clear-cpu-data", "CPU profiling data cleared", "CPU profiling: off"},
        };
        for (String[] c : cases) {
            assertEquals(c[1] + "\n", run(c[0]));
            assertContains(c[2] + "\n", run("status"));
        }
    }

    @Test
    void allocationModesShowInStatus() throws Exception {
        // Each row is a command line, split on spaces into arguments, and the line that status
        // must then show, e.g. start-alloc-recording=5,100 must report recordEach=5,
        // sizeLimit=100.
        String[][] cases = {
                {"start-alloc-recording-all", "Allocation recording: on (exact stacks, recordEach=1, sizeLimit=1)"},
                {"start-alloc-recording-adaptive alloc-sampled", "Allocation recording: on (sampled stacks, recordEach=10, sizeLimit=4096)"},
                {"start-alloc-recording=5,100", "Allocation recording: on (exact stacks, recordEach=5, sizeLimit=100)"},
                {"start-alloc-heap-sampling=65536", "Allocation recording: on (heap sampling, heapSamplingInterval=65536)"},
                {"start-alloc-object-counting", "Allocation recording: on (object counting)"},
                {"stop-alloc-recording", "Allocation recording: off"},
        };
        for (String[] c : cases) {
            assertTrue(run(c[0].split(" ")).startsWith("Allocation recording "), c[0]);
            assertContains(c[1] + "\n", run("status"));
        }
    }

    @Test
    void allocationTotalsAreMeasuredAndCleared() throws Exception {
        run("start-alloc-recording-all");
        long count = 0;
        List<byte[]> garbage = new ArrayList<>();
        // Each round allocates 1000 arrays of 100000 bytes, about 100 MB, and then polls; it stops
        // at the first non-zero count or after 20 seconds, since the total may lag behind
        // allocation.
        for (long end = System.currentTimeMillis() + 20000; count == 0 && System.currentTimeMillis() < end; ) {
            for (int i = 0; i < 1000; i++) garbage.add(new byte[100000]);
            garbage.clear();
            Thread.sleep(100);
            count = Long.parseLong(run("print-alloc-object-count").trim());
        }
        assertTrue(count > 0);
        assertTrue(Long.parseLong(run("print-alloc-object-size").trim()) > 0);
        // Recording stops before clearing, and both totals must then be exactly 0.
        run("stop-alloc-recording");
        assertEquals("Allocation data cleared\n", run("clear-alloc-data"));
        assertEquals("0\n", run("print-alloc-object-count"));
        assertEquals("0\n", run("print-alloc-object-size"));
    }

    @Test
    void monitorProfilingAndStackTelemetryShowInStatus() throws Exception {
        assertEquals("Monitor profiling started\n", run("start-monitor-profiling"));
        assertEquals("Stack telemetry started\n", run("enable-stack-telemetry"));
        // The two lines must appear adjacent and in this order.
        assertContains("Monitor profiling: on\nStack telemetry: on\n", run("status"));
        assertEquals("Monitor profiling stopped\n", run("stop-monitor-profiling"));
        assertEquals("Stack telemetry stopped\n", run("stop-stack-telemetry"));
        assertEquals("Monitor data cleared\n", run("clear-monitor-data"));
        assertContains("Monitor profiling: off\nStack telemetry: off\n", run("status"));
    }

    @Test
    void forceGcRunsACollectionAndChartsClear() throws Exception {
        // Counts are summed over all collectors, so the test holds whichever collector the JVM
        // uses.
        long before = gcCount();
        assertEquals("GC forced\n", run("force-gc"));
        assertTrue(gcCount() > before);
        assertEquals("Telemetry charts cleared\n", run("clear-charts"));
    }

    private static long gcCount() {
        long count = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) count += gc.getCollectionCount();
        return count;
    }

    @Test
    void reverseProxyPathPrefixesTheRequests() throws Exception {
        // The extra option follows --port; status must still work, and stderr must show a request
        // line starting with POST /p/.
        assertContains("CPU profiling: ", run("--reverse-proxy-path=/p", "status"));
        assertContains("POST /p/", lastErr);
    }
}
