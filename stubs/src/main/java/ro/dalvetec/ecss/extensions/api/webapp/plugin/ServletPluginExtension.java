/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.io.IOException;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * A servlet that a plug-in adds to the host, reached under /plugins-dispatcher/ + {@link #getPath()}.
 */
public abstract class ServletPluginExtension {

  /**
   * Called once by the host before the first request.
   *
   * @throws ServletException When the servlet can't start.
   */
  public void init() throws ServletException {
  }

  /**
   * Hands the request to doGet or doPost by its method; other methods answer 405.
   *
   * @param req The request.
   * @param resp The response.
   * @throws ServletException Servlet failure.
   * @throws IOException I/O failure.
   */
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if ("GET".equals(req.getMethod())) {
      doGet(req, resp);
    } else if ("POST".equals(req.getMethod())) {
      doPost(req, resp);
    } else {
      resp.setStatus(405);
    }
  }

  /**
   * @param req The request.
   * @param resp The response.
   * @throws ServletException Servlet failure.
   * @throws IOException I/O failure.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setStatus(405);
  }

  /**
   * @param req The request.
   * @param resp The response.
   * @throws ServletException Servlet failure.
   * @throws IOException I/O failure.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setStatus(405);
  }

  /**
   * @return The path of the servlet, under /plugins-dispatcher/.
   */
  public abstract String getPath();
}
