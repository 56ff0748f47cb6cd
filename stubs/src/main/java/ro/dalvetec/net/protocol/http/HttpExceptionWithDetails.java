/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.net.protocol.http;

import ro.dalvetec.basic.net.http.HttpException;

/**
 * An HTTP error answer, with the server's message.
 */
public class HttpExceptionWithDetails extends HttpException {

  private static final long serialVersionUID = 1L;

  /**
   * @param reasonCode The HTTP status.
   * @param message The server's message.
   */
  public HttpExceptionWithDetails(int reasonCode, String message) {
    super(reasonCode, message);
  }
}
