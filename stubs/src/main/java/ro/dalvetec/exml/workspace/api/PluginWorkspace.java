/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.workspace.api;

/**
 * The host's workspace, as a plug-in sees it.
 */
public interface PluginWorkspace {

  /**
   * @return Utility access (encryption).
   */
  UtilAccess getUtilAccess();

  /**
   * @return The options storage.
   */
  WSOptionsStorage getOptionsStorage();
}
