/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.workspace.api;

/**
 * The plug-in's translated messages.
 */
public interface PluginResourceBundle {

  /**
   * @param key The message key.
   * @return The message.
   */
  String getMessage(String key);
}
