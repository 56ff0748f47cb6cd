/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request to a plug-in servlet.
 */
public interface HttpServletRequest {

  /**
   * @return The HTTP method.
   */
  String getMethod();

  /**
   * @param name The query parameter name.
   * @return Its value, or null.
   */
  String getParameter(String name);

  /**
   * @return The path after the servlet's own path, starting with "/".
   */
  String getPathInfo();

  /**
   * @return The user's session.
   */
  HttpSession getSession();

  /**
   * @return The request body.
   * @throws IOException I/O failure.
   */
  InputStream getInputStream() throws IOException;
}
