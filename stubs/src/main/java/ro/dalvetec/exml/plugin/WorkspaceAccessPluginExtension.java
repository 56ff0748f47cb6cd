/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.plugin;

import ro.dalvetec.exml.workspace.api.PluginWorkspace;

/**
 * The extension the host calls once at start-up.
 */
public interface WorkspaceAccessPluginExtension {

  /**
   * @param pluginWorkspace The host's workspace.
   */
  void applicationStarted(PluginWorkspace pluginWorkspace);
}
