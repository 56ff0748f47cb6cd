/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.basic.net.http;

import java.io.IOException;

/**
 * An HTTP error answer.
 */
public class HttpException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * The HTTP status.
   */
  private final int reasonCode;

  /**
   * @param reasonCode The HTTP status.
   * @param message The message.
   */
  public HttpException(int reasonCode, String message) {
    super(message);
    this.reasonCode = reasonCode;
  }

  /**
   * @return The HTTP status.
   */
  public int getReasonCode() {
    return reasonCode;
  }
}
