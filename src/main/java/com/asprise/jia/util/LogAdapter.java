package com.asprise.jia.util;

import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Sends log messages to a logger object: a PrintStream gets one line per message with the level;
 * any other object gets its method named after the level called with the message and the error.
 */
public class LogAdapter {

  private final Object logger;

  public LogAdapter(Object logger) {
    this.logger = logger;
  }

  public void debug(String message, Throwable error) {
    log("debug", message, error);
  }

  public void info(String message, Throwable error) {
    log("info", message, error);
  }

  public void warn(String message, Throwable error) {
    log("warn", message, error);
  }

  public void error(String message, Throwable error) {
    log("error", message, error);
  }

  private void log(String level, String message, Throwable error) {
    // A PrintStream gets a fixed "[LEVEL] message error" line, with no reflection.
    if (logger instanceof PrintStream) {
      ((PrintStream) logger).println("[" + level.toUpperCase() + "] " + message + (error == null ? "" : " " + error));
      return;
    }
    try {
      for (Method method : logger.getClass().getMethods()) {
        Class<?>[] types = method.getParameterTypes();
        // Matching by assignability lets a method taking (Object, Throwable) serve too. With
        // several candidates, the first one getMethods returns is used, and that order is not
        // fixed.
        if (method.getName().equals(level) && types.length == 2
          && types[0].isAssignableFrom(String.class) && types[1].isAssignableFrom(Throwable.class)) {
          method.invoke(logger, message, error);
          return;
        }
      }
      // Any failure, including a null logger, ends in the catch and goes to System.err, so logging
      // never throws.
      throw new NoSuchMethodException(logger.getClass().getName() + "." + level + "(String, Throwable)");
    } catch (Exception e) {
      System.err.println("[" + level.toUpperCase() + "] " + message + " (logger failed: " + e + ")");
    }
  }
}
