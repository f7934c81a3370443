/*
 * Feeds bad command lines to ControllerCli in a child JVM with this classpath and requires exit
 * code 1, with the given error at the very start of the output. Stdout and stderr are merged, so
 * nothing may be printed before the error.
 */
package com.alvero.controller.cli;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ControllerCli calls System.exit on these errors, so each runs in a child JVM.
 */
class ControllerCliArgumentsTest {
    @Test
    void argumentErrorsPrintTheErrorAndExit1() throws Exception {
        assertExit1("Invalid value of --port: \"abc\" is not a number", "--port=abc", "status");
        assertExit1("Unknown command \"bogus\"", "bogus");
        // An option with no command counts as a missing command.
        assertExit1("Command must be specified", "--port=10001");
        // One value is rejected here, while the agent test accepts the two-value form 5,100.
        assertExit1("Error: invalid parameters of start-alloc-recording=", "start-alloc-recording=10");
        assertExit1("Error: invalid parameters of start-alloc-heap-sampling=", "start-alloc-heap-sampling=x");
    }

    private static void assertExit1(String expectedError, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ControllerCli.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.startsWith(expectedError), output);
    }
}
