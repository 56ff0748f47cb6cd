/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.access;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspace;

/**
 * The workspace of the web host.
 */
public interface WebappPluginWorkspace extends PluginWorkspace {

  /**
   * @return The session store.
   */
  SessionStore getSessionStore();

  /**
   * @return The plug-in's messages.
   */
  PluginResourceBundle getResourceBundle();

  /**
   * @param listener Told about the editing sessions the host opens.
   */
  void addEditingSessionLifecycleListener(WebappEditingSessionLifecycleListener listener);
}
