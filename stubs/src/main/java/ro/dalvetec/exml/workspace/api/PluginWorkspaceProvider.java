/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.workspace.api;

/**
 * Holds the workspace the host hands to its plug-ins.
 */
public class PluginWorkspaceProvider {

  /**
   * The workspace.
   */
  private static PluginWorkspace pluginWorkspace;

  private PluginWorkspaceProvider() {}

  /**
   * @return The workspace of the running host.
   */
  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  /**
   * Installs the workspace; the host does it at start-up.
   *
   * @param workspace The workspace.
   */
  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
