/*
 * Named HTTP status codes; only 200 is defined, read through the code field.
 */
package com.alvero.util.http;

public enum HttpStatus {
  OK(200);

  public final int code;

  HttpStatus(int code) {
    this.code = code;
  }
}
