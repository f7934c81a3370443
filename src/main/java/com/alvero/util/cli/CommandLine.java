/*
 * Keeps the argument array as given and finds options by prefix, with string and int fallbacks; an
 * int option that is present but not numeric throws the unchecked ArgumentException instead of
 * falling back.
 */
package com.alvero.util.cli;

import java.io.PrintStream;

/**
 * The raw arguments, in order; options are written {@code --name=value}.
 */
public final class CommandLine {
  private final String[] myArgs;
  private String myUsage = "";

  public CommandLine(String[] args) {
    myArgs = args;
  }

  public void setUsage(String usage) {
    myUsage = usage;
  }

  public void printUsage(PrintStream out) {
    out.println("Usage: " + myUsage);
  }

  public boolean isEmpty() {
    return myArgs.length == 0;
  }

  public int getArgumentCount() {
    return myArgs.length;
  }

  public String getArgument(int index) {
    return myArgs[index];
  }

  /**
   * The name must include its dashes and the first match wins, e.g. "--port" on ["--port=10001",
   * "status"] gives "10001"; a bare --port with no = is not found.
   */
  public String getValueOrNull(String name) {
    final String prefix = name + "=";
    for (String arg : myArgs) {
      if (arg.startsWith(prefix)) return arg.substring(prefix.length());
    }
    return null;
  }

  public String getValue(String name, String defaultValue) {
    final String value = getValueOrNull(name);
    return value != null ? value : defaultValue;
  }

  public int getIntValue(String name, int defaultValue) {
    final String value = getValueOrNull(name);
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new ArgumentException("Invalid value of " + name + ": \"" + value + "\" is not a number");
    }
  }

  public static final class ArgumentException extends RuntimeException {
    public ArgumentException(String message) {
      super(message);
    }
  }
}
