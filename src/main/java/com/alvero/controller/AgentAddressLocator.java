/*
 * Waits for the profiler agent's address by polling, through reflection, a static field that the
 * agent side publishes, and throws if none appears within the given time.
 */
package com.alvero.controller;

import com.alvero.ak.Stopwatch;
import com.alvero.ak.ThreadUtils;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentAddressLocator {
    @NotNull
    public static InetSocketAddress waitForAgentAddress(int waitTimeMillis) {
        final Stopwatch stopwatch = new Stopwatch();
        // With waitTimeMillis of zero or less no read happens, and the exception below is thrown
        // at once.
        while (stopwatch.elapsedMillis() < waitTimeMillis) {
            final InetSocketAddress address = readAgentAddress();
            if (address != null) {
                if (address == null) {
                    throw new IllegalStateException("Method must not return null");
                }
                return address;
            }
            ThreadUtils.sleep(50L);
        }
        throw new IllegalStateException("To profile application, you should run it with the profiler agent");
    }

    @Nullable
    private static InetSocketAddress readAgentAddress() {
        try {
            final Class<?> coreClass = ClassLoader.getSystemClassLoader().loadClass("com.alvero.runtime.Core");
            return (InetSocketAddress) coreClass.getDeclaredField("ourAgentAddress").get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
