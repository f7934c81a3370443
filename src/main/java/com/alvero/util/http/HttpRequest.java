/*
 * Setters must run before getStatusCode or getResponseText, because either getter triggers the
 * exchange and caches the status and text for good. The URI comes from the UriBuilder at send
 * time. With trust-all enabled, an HTTPS connection accepts any certificate chain and any host
 * name.
 */
package com.alvero.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A JSON POST, sent once, on the first call that needs its response.
 */
public final class HttpRequest {
  private final UriBuilder myUri;
  private boolean myTrustAllSslCertificates;
  /**
   * Zero, the default for both timeouts, means HttpURLConnection waits without limit.
   */
  private int myConnectTimeout;
  private int myReadTimeout;
  private String myBody = "";
  private int myStatusCode = -1;
  private String myResponseText;

  public HttpRequest(UriBuilder uri) {
    myUri = uri;
  }

  public HttpRequest trustAllSslCertificates(boolean trustAll) {
    myTrustAllSslCertificates = trustAll;
    return this;
  }

  public HttpRequest connectTimeout(int millis) {
    myConnectTimeout = millis;
    return this;
  }

  public HttpRequest readTimeout(int millis) {
    myReadTimeout = millis;
    return this;
  }

  public HttpRequest body(String json) {
    myBody = json;
    return this;
  }

  public int getStatusCode() throws IOException {
    send();
    return myStatusCode;
  }

  public String getResponseText() throws IOException {
    send();
    return myResponseText;
  }

  private void send() throws IOException {
    // A non-null text marks a completed exchange; even an empty body stores an empty string, not
    // null.
    if (myResponseText != null) return;
    final HttpURLConnection connection = (HttpURLConnection)myUri.toUri().toURL().openConnection();
    // The flag has no effect on non-HTTPS connections.
    if (myTrustAllSslCertificates && connection instanceof HttpsURLConnection) {
      final HttpsURLConnection https = (HttpsURLConnection)connection;
      https.setSSLSocketFactory(trustAllContext().getSocketFactory());
      // Host name checking is also switched off, so a certificate issued for another name passes
      // too.
      https.setHostnameVerifier((hostname, session) -> true);
    }
    connection.setConnectTimeout(myConnectTimeout);
    connection.setReadTimeout(myReadTimeout);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setDoOutput(true);
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(myBody.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode finishes the exchange; for statuses of 400 and above the body is in the
      // error stream, which may be null, hence the null check.
      final int statusCode = connection.getResponseCode();
      final InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = "";
      if (in != null) {
        try (in) {
          text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      // Stored only after the body is fully read, so any exception leaves both unset and the next
      // getter call sends the request again.
      myStatusCode = statusCode;
      myResponseText = text;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Builds a new TLS context on each send, whose trust manager accepts every chain without checks;
   * GeneralSecurityException is wrapped so callers see only IOException.
   */
  private static SSLContext trustAllContext() throws IOException {
    final TrustManager trustAll = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    try {
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[]{trustAll}, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
