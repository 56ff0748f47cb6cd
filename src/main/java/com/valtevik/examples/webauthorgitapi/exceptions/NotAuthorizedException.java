package com.valtevik.examples.webauthorgitapi.exceptions;

/**
 * The credentials are missing or refused.
 */
public class NotAuthorizedException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message Why.
   */
  public NotAuthorizedException(String message) {
    super(message);
  }

  /**
   * @param cause The refusal.
   */
  public NotAuthorizedException(Throwable cause) {
    super(cause);
  }
}
