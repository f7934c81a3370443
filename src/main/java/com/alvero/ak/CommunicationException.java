/*
 * An IOException whose two-argument form puts the command name, a colon and a space before the
 * message.
 */
package com.alvero.ak;

import java.io.IOException;

public class CommunicationException extends IOException {
  public CommunicationException(String command, String message) {
    super(command + ": " + message);
  }

  public CommunicationException(String message) {
    super(message);
  }
}
