/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http;

/**
 * The user's session.
 */
public interface HttpSession {

  /**
   * @return The session id.
   */
  String getId();
}
