/*
 * Sends profiler commands over HTTP: each public method passes one command name, with either a
 * settings object or null, to the shared ApiClient, and where an answer matters it maps the
 * returned JSON with ApiClient.GSON. Instances come only from Builder, which wraps a configured
 * ApiClient. Besides that client the object holds no state of its own.
 */
package com.alvero.api.controller;

import com.alvero.controller.http.ApiClient;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Commands the profiler agent; each method is one request, named after the method, under the
 * agent's API path.
 */
public final class Controller {
    @NotNull
    private final ApiClient client;

    /**
     * Private, so every Controller comes from Builder, whose client builder always has trust of
     * all SSL certificates turned on.
     */
    private Controller(@NotNull ApiClient client) {
        this.client = client;
    }

    @NotNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NotNull
    public InetSocketAddress getAddress() {
        return client.getAddress();
    }

    /**
     * Gson fills a new Status from the answer; members that the answer lacks keep the defaults
     * Status gives them.
     */
    @NotNull
    public Status getStatus() throws IOException {
        return ApiClient.GSON.fromJson(client.request("getStatus", null), Status.class);
    }

    /**
     * Like the other two capture methods, returns the path of the file the agent wrote, not the
     * snapshot data.
     */
    @NotNull
    public String captureMemorySnapshot() throws IOException {
        return captureSnapshot("captureMemorySnapshot");
    }

    @NotNull
    public String captureHprofSnapshot() throws IOException {
        return captureSnapshot("captureHprofSnapshot");
    }

    @NotNull
    public String capturePerformanceSnapshot() throws IOException {
        return captureSnapshot("capturePerformanceSnapshot");
    }

    /**
     * The answer must be a JSON object, or getAsJsonObject throws IllegalStateException; its path
     * member is decoded as a string, e.g. {"path":"/tmp/a.snapshot"} gives /tmp/a.snapshot.
     */
    @NotNull
    private String captureSnapshot(@NotNull String url) throws IOException {
        return ApiClient.GSON.fromJson(client.request(url, null).getAsJsonObject().get("path"), String.class);
    }

    /**
     * The four CPU start commands send the same CpuProfilingSettings body and differ only in
     * command name.
     */
    public void startSampling(@NotNull CpuProfilingSettings settings) throws IOException {
        client.request("startSampling", settings);
    }

    public void startAsyncSamplingCpu(@NotNull CpuProfilingSettings settings) throws IOException {
        client.request("startAsyncSamplingCpu", settings);
    }

    public void startAsyncSamplingPeriodic(@NotNull CpuProfilingSettings settings) throws IOException {
        client.request("startAsyncSamplingPeriodic", settings);
    }

    public void startTracing(@NotNull CpuProfilingSettings settings) throws IOException {
        client.request("startTracing", settings);
    }

    public void startCallCounting() throws IOException {
        client.request("startCallCounting", null);
    }

    public void stopCpuProfiling() throws IOException {
        client.request("stopCpuProfiling", null);
    }

    public void clearCpuData() throws IOException {
        client.request("clearCpuData", null);
    }

    /**
     * The settings go out unchecked: zero or negative values reach the agent as given.
     */
    public void startAllocationRecording(@NotNull AllocationRecordingSettings settings) throws IOException {
        client.request("startAllocationRecording", settings);
    }

    public void stopAllocationRecording() throws IOException {
        client.request("stopAllocationRecording", null);
    }

    public void clearAllocationData() throws IOException {
        client.request("clearAllocationData", null);
    }

    @NotNull
    public TotalCreatedObjects getTotalCreatedObjects() throws IOException {
        return ApiClient.GSON.fromJson(client.request("getTotalCreatedObjects", null), TotalCreatedObjects.class);
    }

    public void startMonitorProfiling() throws IOException {
        client.request("startMonitorProfiling", null);
    }

    public void stopMonitorProfiling() throws IOException {
        client.request("stopMonitorProfiling", null);
    }

    public void clearMonitorData() throws IOException {
        client.request("clearMonitorData", null);
    }

    public void startStackTelemetry() throws IOException {
        client.request("startStackTelemetry", null);
    }

    public void stopStackTelemetry() throws IOException {
        client.request("stopStackTelemetry", null);
    }

    public void forceGc() throws IOException {
        client.request("forceGc", null);
    }

    public void clearCharts() throws IOException {
        client.request("clearCharts", null);
    }

    /**
     * Each build call wraps the result of clientBuilder.build() in a new Controller, so one
     * Builder can produce several controllers with the same options.
     */
    public static final class Builder {
        // the agent serves a self-signed certificate
        @NotNull
        private final ApiClient.Builder clientBuilder = ApiClient.builder().trustAllSslCertificates(true);

        private Builder() {
        }

        @NotNull
        public Builder host(@Nullable String host) {
            clientBuilder.host(host);
            return this;
        }

        @NotNull
        public Builder port(int port) {
            clientBuilder.port(port);
            return this;
        }

        /**
         * Null is passed through unchanged; in the CLI test a value of /p puts /p/ before the
         * request path.
         */
        @NotNull
        public Builder reverseProxyPath(@Nullable String reverseProxyPath) {
            clientBuilder.reverseProxyPath(reverseProxyPath);
            return this;
        }

        @NotNull
        public Controller build() {
            return new Controller(clientBuilder.build());
        }
    }
}
