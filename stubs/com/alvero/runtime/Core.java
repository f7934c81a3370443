/*
 * Stand-in for the profiler agent, the host program that runs inside the profiled JVM and can't be
 * had here. It serves the controller's HTTPS/JSON requests on loopback with a self-signed
 * certificate made at start, keeps the agent's profiling-flags word, the last allocation settings
 * and allocation totals measured with JFR in its own JVM, and writes snapshot files. It collects
 * no CPU, monitor or chart data, so their clear commands have nothing to clear.
 */
package com.alvero.runtime;

import com.alvero.controller.ProfilingFlags;
import com.alvero.controller.SnapshotDefaults;
import com.alvero.controller.http.ApiClient;
import com.alvero.util.cli.CommandLine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.jfr.consumer.RecordingStream;

public final class Core {
  /**
   * Read by AgentAddressLocator through the system class loader; set once the server listens.
   */
  public static volatile InetSocketAddress ourAgentAddress;

  private static final String API_PATH = ApiClient.builder().host("localhost").build().getBasePath() + "/";
  private static final String APP_NAME = new File(System.getProperty("sun.java.command", "java").split(" ")[0]).getName();
  private static final String[] ALLOCATION_EVENTS = {"jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB"};

  private static File ourSnapshotDir;
  private static long ourFlags;
  private static JsonObject ourAllocationSettings = new JsonObject();
  private static volatile RecordingStream ourAllocationStream;
  private static final AtomicLong ourAllocatedCount = new AtomicLong();
  private static final AtomicLong ourAllocatedSize = new AtomicLong();

  private Core() {
  }

  /**
   * Starts the stand-in once per JVM; a later call answers the address it already listens on.
   */
  public static synchronized InetSocketAddress start(int port, File snapshotDir) throws Exception {
    if (ourAgentAddress != null) return ourAgentAddress;
    ourSnapshotDir = snapshotDir;
    final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
    server.createContext("/", Core::handle);
    server.start();
    ourAgentAddress = server.getAddress();
    return ourAgentAddress;
  }

  public static void main(String[] args) throws Exception {
    final CommandLine commandLine = new CommandLine(args);
    final File snapshotDir = new File(commandLine.getValue("--snapshot-dir", System.getProperty("java.io.tmpdir")));
    final InetSocketAddress address = start(commandLine.getIntValue("--port", 10001), snapshotDir);
    System.out.println("Profiler agent stand-in listening on https://" + address.getHostString() + ":" + address.getPort());
  }

  private static SSLContext selfSignedContext() throws Exception {
    final File keyStoreFile = File.createTempFile("agent-stand-in", ".p12");
    keyStoreFile.delete();
    keyStoreFile.deleteOnExit();
    final String password = "stand-in";
    final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
      "-genkeypair", "-keyalg", "RSA", "-alias", "agent", "-dname", "CN=localhost", "-validity", "1",
      "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", password)
      .redirectErrorStream(true).start();
    final String output = new String(keytool.getInputStream().readAllBytes());
    if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, password.toCharArray());
    }
    final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password.toCharArray());
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    System.err.println(exchange.getRequestMethod() + " " + path);
    final String requestText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    final int at = path.indexOf(API_PATH);
    int code = 200;
    String answer;
    try {
      final JsonObject body = JsonParser.parseString(requestText.isEmpty() ? "{}" : requestText).getAsJsonObject();
      answer = at < 0 ? null : answer(path.substring(at + API_PATH.length()), body);
      if (answer == null) {
        code = 404;
        answer = "Not found: " + path;
      }
    } catch (Exception e) {
      code = 500;
      answer = e.toString();
    }
    final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static synchronized String answer(String command, JsonObject body) throws Exception {
    final JsonObject result = new JsonObject();
    switch (command) {
      case "getStatus":
        return status().toString();
      case "captureMemorySnapshot":
        result.addProperty("path", captureState("memory.snapshot"));
        break;
      case "capturePerformanceSnapshot":
        result.addProperty("path", captureState("performance.snapshot"));
        break;
      case "captureHprofSnapshot":
        final File hprof = snapshotFile("hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), true);
        result.addProperty("path", hprof.getPath());
        break;
      case "startSampling":
        setCpuMode(ProfilingFlags.CPU_PROFILING_MODE);
        break;
      case "startAsyncSamplingCpu":
        setCpuMode(ProfilingFlags.CPU_PROFILING_MODE | ProfilingFlags.SAMPLING_MODE_ASYNC_CPU);
        break;
      case "startAsyncSamplingPeriodic":
        setCpuMode(ProfilingFlags.CPU_PROFILING_MODE | ProfilingFlags.SAMPLING_MODE_ASYNC_PERIODIC);
        break;
      case "startTracing":
        setCpuMode(ProfilingFlags.CPU_TRACING_MODE);
        break;
      case "startCallCounting":
        setCpuMode(ProfilingFlags.CPU_CALL_COUNTING_MODE);
        break;
      case "stopCpuProfiling":
        setCpuMode(0);
        break;
      case "startAllocationRecording":
        startAllocationRecording(body);
        break;
      case "stopAllocationRecording":
        ourFlags &= ~ProfilingFlags.ALLOCATION_RECORDING_MASK;
        final RecordingStream stream = ourAllocationStream;
        ourAllocationStream = null;
        if (stream != null) stream.close();
        break;
      case "clearAllocationData":
        ourAllocatedCount.set(0);
        ourAllocatedSize.set(0);
        break;
      case "getTotalCreatedObjects":
        result.addProperty("count", ourAllocatedCount.get());
        result.addProperty("size", ourAllocatedSize.get());
        break;
      case "startMonitorProfiling":
        ourFlags |= ProfilingFlags.MONITORS_BIT;
        break;
      case "stopMonitorProfiling":
        ourFlags &= ~ProfilingFlags.MONITORS_BIT;
        break;
      case "startStackTelemetry":
        ourFlags |= ProfilingFlags.STACK_TELEMETRY_BIT;
        break;
      case "stopStackTelemetry":
        ourFlags &= ~ProfilingFlags.STACK_TELEMETRY_BIT;
        break;
      case "forceGc":
        System.gc();
        break;
      case "clearCpuData":
      case "clearMonitorData":
      case "clearCharts":
        break;
      default:
        return null;
    }
    return result.toString();
  }

  private static void setCpuMode(long mode) {
    ourFlags = (ourFlags & ~(ProfilingFlags.CPU_MODE_MASK | ProfilingFlags.SAMPLING_MODE_MASK)) | mode;
  }

  private static void startAllocationRecording(JsonObject settings) {
    final String mode = settings.has("mode") ? settings.get("mode").getAsString() : "EXACT_STACKS";
    final long modeFlags;
    switch (mode) {
      case "EXACT_STACKS":
        modeFlags = ProfilingFlags.ALLOCATION_RECORDING_ONLY;
        break;
      case "SAMPLED_STACKS":
        modeFlags = ProfilingFlags.ALLOCATION_RECORDING_SAMPLED;
        break;
      case "COUNTING":
        modeFlags = ProfilingFlags.ALLOCATION_RECORDING_OBJECT_COUNTING;
        break;
      case "HEAP_SAMPLING":
        modeFlags = ProfilingFlags.ALLOCATION_RECORDING_HEAP_SAMPLING;
        break;
      default:
        throw new IllegalArgumentException("Unknown allocation recording mode: " + mode);
    }
    ourFlags = (ourFlags & ~ProfilingFlags.ALLOCATION_RECORDING_MASK) | modeFlags;
    ourAllocationSettings = settings;
    if (ourAllocationStream != null) return;
    final RecordingStream stream = new RecordingStream();
    for (String event : ALLOCATION_EVENTS) {
      stream.enable(event);
      stream.onEvent(event, e -> {
        // events still in flight when recording stops are dropped
        if (ourAllocationStream != stream) return;
        ourAllocatedCount.incrementAndGet();
        ourAllocatedSize.addAndGet(e.getLong("allocationSize"));
      });
    }
    ourAllocationStream = stream;
    stream.startAsync();
  }

  private static JsonObject status() {
    final JsonObject status = new JsonObject();
    status.addProperty("pid", ProcessHandle.current().pid());
    status.addProperty("appName", APP_NAME);
    status.addProperty("profilingFlags", ourFlags);
    status.add("allocationRecordingSettings", ourAllocationSettings);
    return status;
  }

  private static String captureState(String extension) throws IOException {
    final JsonObject state = status();
    state.addProperty("allocatedCount", ourAllocatedCount.get());
    state.addProperty("allocatedSize", ourAllocatedSize.get());
    final File file = snapshotFile(extension);
    Files.writeString(file.toPath(), state.toString());
    return file.getPath();
  }

  private static File snapshotFile(String extension) {
    final String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
    return new File(ourSnapshotDir, SnapshotDefaults.NAME_PATTERN.replace("{app_name}", APP_NAME).replace("{date}", date) + "." + extension);
  }
}
