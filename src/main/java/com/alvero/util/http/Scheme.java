/*
 * Schemes for UriBuilder; the lower-cased constant name becomes the URI scheme.
 */
package com.alvero.util.http;

public enum Scheme {
  HTTPS
}
