package com.valtevik.examples.webauthorgitapi.exceptions;

/**
 * An unexpected failure.
 */
public class UnexpectedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   * @param cause The failure.
   */
  public UnexpectedException(String message, Throwable cause) {
    super(message, cause);
  }
}
