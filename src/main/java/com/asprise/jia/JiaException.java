package com.asprise.jia;

/**
 * Checked exception thrown when a JIA operation fails.
 */
public class JiaException extends Exception {

  public JiaException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, so callers can inspect it.
   */
  public JiaException(String message, Throwable cause) {
    super(message, cause);
  }
}
