/*
 * Mutable builder that assembles an absolute URI from scheme, host, port and path anew on every
 * toUri or toString call.
 */
package com.alvero.util.http;

import java.net.URI;
import java.net.URISyntaxException;

public final class UriBuilder {
  private Scheme myScheme;
  private String myHost;
  /**
   * -1 makes java.net.URI leave the port out.
   */
  private int myPort = -1;
  private String myPath;

  public UriBuilder scheme(Scheme scheme) {
    myScheme = scheme;
    return this;
  }

  public UriBuilder host(String host) {
    myHost = host;
    return this;
  }

  public UriBuilder port(int port) {
    myPort = port;
    return this;
  }

  public UriBuilder path(String path) {
    myPath = path;
    return this;
  }

  public URI toUri() {
    try {
      // This URI constructor quotes illegal path characters; a syntax error surfaces as an
      // unchecked IllegalArgumentException, and a null scheme as a NullPointerException.
      return new URI(myScheme.name().toLowerCase(), null, myHost, myPort, myPath, null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return toUri().toString();
  }
}
