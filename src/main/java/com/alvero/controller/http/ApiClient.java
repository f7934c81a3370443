/*
 * Sends JSON requests over HTTPS to the agent's versioned API and returns the parsed JSON reply.
 * Builder collects the host, port, reverse proxy path, certificate flag and timeouts, and build()
 * turns them into an immutable client holding an unresolved socket address. request() joins the
 * normalised base path with a relative URL, serialises the body through the shared GSON instance,
 * and returns the parsed reply only for status 200. Any other status becomes a
 * ControllerException. The shared GSON serialises only @Expose fields and maps ProbeActivityMode
 * to the strings off, on and auto.
 */
package com.alvero.controller.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.http.Scheme;
import com.alvero.util.http.UriBuilder;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.ControllerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiClient {
    @NotNull
    public static final Gson GSON = createGson();
    @NotNull
    private final InetSocketAddress address;
    /**
     * Holds the reverse proxy path exactly as given, or an empty string when none was set;
     * getBasePath normalises it on each call.
     */
    @NotNull
    private final String basePath;
    private final boolean trustAllSslCertificates;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    private ApiClient(@NotNull InetSocketAddress address,
                      @NotNull String basePath,
                      boolean trustAllSslCertificates,
                      int connectTimeoutMs,
                      int readTimeoutMs) {
        if (address == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (basePath == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.address = address;
        this.basePath = basePath;
        this.trustAllSslCertificates = trustAllSslCertificates;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public InetSocketAddress getAddress() {
        InetSocketAddress inetSocketAddress = this.address;
        if (inetSocketAddress == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return inetSocketAddress;
    }

    @NotNull
    private static Gson createGson() {
        Gson build = new GsonBuilder().disableHtmlEscaping().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(ProbeActivityMode.class, new ProbeActivityModeAdapter()).create();
        if (build == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return build;
    }

    /**
     * Guarantees exactly one leading slash and a separating slash before the fixed API suffix. For
     * example, "" becomes "/" and "proxy" becomes "/proxy/" before the suffix, while "/proxy/" is
     * left as is.
     */
    @NotNull
    public String getBasePath() {
        StringBuilder sb = new StringBuilder();
        if (!this.basePath.startsWith("/")) {
            sb.append('/');
        }
        sb.append(this.basePath);
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        sb.append("yjp/api/v1");
        String sb2 = sb.toString();
        if (sb2 == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return sb2;
    }

    @NotNull
    public JsonElement request(@NotNull String url, @Nullable Object body) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The scheme is always HTTPS. The host string comes from an unresolved address, so the
        // name given to the builder is passed on unchanged rather than looked up here.
        UriBuilder uri = new UriBuilder().scheme(Scheme.HTTPS).host(this.address.getHostString()).port(this.address.getPort()).path(getBasePath() + "/" + url);
        // A null body is sent as "{}", so every request carries a JSON object body.
        HttpRequest httpRequest = new HttpRequest(uri).trustAllSslCertificates(this.trustAllSslCertificates).connectTimeout(this.connectTimeoutMs).readTimeout(this.readTimeoutMs).body(body != null ? GSON.toJson(body) : "{}");
        int statusCode = httpRequest.getStatusCode();
        String responseText = httpRequest.getResponseText().trim();
        // Only 200 counts as success; any other code, including other 2xx codes such as 204, ends
        // in the ControllerException below.
        if (statusCode == HttpStatus.OK.code) {
            // an empty response body stands for an empty JSON object
            if (responseText.isEmpty()) {
                responseText = "{}";
            }
            // Parsing can still throw for a non-empty body that is not valid JSON.
            JsonElement json = JsonParser.parseString(responseText);
            if (json == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return json;
        }
        // The message carries the status, full URI and trimmed response text, so the agent's own
        // error text reaches the caller.
        throw new ControllerException("status=" + statusCode + "; uri=" + uri + "; response=" + responseText);
    }

    /**
     * Fields left unset keep the Java defaults: port 0, both timeouts 0 and the certificate flag
     * false. Only the host is required, and it is checked in build().
     */
    public static final class Builder {
        @Nullable
        private String myHost;
        private int myPort;
        @Nullable
        private String myReverseProxyPath;
        private boolean myTrustAllSslCertificates;
        private int myConnectTimeoutMs;
        private int myReadTimeoutMs;

        private Builder() {
        }

        @NotNull
        public Builder host(@Nullable String host) {
            this.myHost = host;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public Builder port(int port) {
            this.myPort = port;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public Builder reverseProxyPath(@Nullable String reverseProxyPath) {
            this.myReverseProxyPath = reverseProxyPath;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public Builder trustAllSslCertificates(boolean trustAll) {
            this.myTrustAllSslCertificates = trustAll;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public Builder connectTimeoutMs(int connectTimeoutMs) {
            this.myConnectTimeoutMs = connectTimeoutMs;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public Builder readTimeoutMs(int readTimeoutMs) {
            this.myReadTimeoutMs = readTimeoutMs;
            if (this == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return this;
        }

        @NotNull
        public ApiClient build() {
            // A missing host fails here with a NullPointerException carrying this message, before
            // any address is created.
            Objects.requireNonNull(this.myHost, "Host is not specified");
            String reverseProxyPath = this.myReverseProxyPath;
            // A null proxy path becomes the empty string, which getBasePath turns into a plain "/"
            // root.
            if (reverseProxyPath == null) {
                reverseProxyPath = "";
            }
            // createUnresolved does no name lookup, so build() never blocks on DNS. It rejects a
            // port outside 0 to 65535 with an IllegalArgumentException.
            return new ApiClient(InetSocketAddress.createUnresolved(this.myHost, this.myPort), reverseProxyPath, this.myTrustAllSslCertificates, this.myConnectTimeoutMs, this.myReadTimeoutMs);
        }
    }

    /**
     * Maps ProbeActivityMode to and from lowercase JSON strings; the three constants and the three
     * strings correspond one to one.
     */
    private static final class ProbeActivityModeAdapter extends TypeAdapter<ProbeActivityMode> {
        @Override
        public void write(@NotNull JsonWriter jsonWriter, @NotNull ProbeActivityMode probeActivityMode) throws IOException {
            if (jsonWriter == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            } else if (probeActivityMode == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            } else {
                String value;
                if (probeActivityMode == ProbeActivityMode.OFF) {
                    value = "off";
                } else if (probeActivityMode == ProbeActivityMode.ON) {
                    value = "on";
                } else if (probeActivityMode == ProbeActivityMode.AUTO) {
                    value = "auto";
                } else {
                    // Any constant other than OFF, ON and AUTO stops serialisation rather than
                    // writing an unknown value.
                    throw new RuntimeException("Unknown mode=" + probeActivityMode);
                }
                Streams.write(new JsonPrimitive(value), jsonWriter);
            }
        }

        @Override
        public ProbeActivityMode read(@NotNull JsonReader jsonReader) {
            if (jsonReader == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // Reads the next JSON value as a string; any string other than off, on or auto,
            // including a different case such as "ON", throws.
            String value = Streams.parse(jsonReader).getAsString();
            if ("off".equals(value)) {
                return ProbeActivityMode.OFF;
            }
            if ("on".equals(value)) {
                return ProbeActivityMode.ON;
            }
            if ("auto".equals(value)) {
                return ProbeActivityMode.AUTO;
            }
            throw new RuntimeException("Unknown mode=" + value);
        }
    }
}
