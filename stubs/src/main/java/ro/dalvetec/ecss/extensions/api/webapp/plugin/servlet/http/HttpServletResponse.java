/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The answer of a plug-in servlet.
 */
public interface HttpServletResponse {

  /**
   * @param name The header name.
   * @param value The header value.
   */
  void setHeader(String name, String value);

  /**
   * @param status The HTTP status.
   */
  void setStatus(int status);

  /**
   * @param location Where to redirect, absolute or relative to the request.
   * @throws IOException I/O failure.
   */
  void sendRedirect(String location) throws IOException;

  /**
   * @return The writer of the body.
   * @throws IOException I/O failure.
   */
  PrintWriter getWriter() throws IOException;
}
