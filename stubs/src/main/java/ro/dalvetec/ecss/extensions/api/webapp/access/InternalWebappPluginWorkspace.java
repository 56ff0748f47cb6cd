/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.access;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;

/**
 * The web host's workspace with its sign-in parts.
 */
public interface InternalWebappPluginWorkspace extends WebappPluginWorkspace {

  /**
   * @return The application authentication manager.
   */
  ApplicationAuthenticationManager getApplicationAuthenticationManager();
}
