/*
 * Converts strings to and from UTF-8 bytes, so results never depend on the platform's default
 * charset.
 */
package com.alvero.ak;

import java.nio.charset.StandardCharsets;

public final class StringCodec {
  private StringCodec() {
  }

  public static byte[] encode(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String decode(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
