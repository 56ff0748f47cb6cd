/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.workspace.api;

/**
 * The host's options.
 */
public interface WSOptionsStorage {

  /**
   * @param key The option key.
   * @param defaultValue The value when the option is not set.
   * @return The option value.
   */
  String getOption(String key, String defaultValue);
}
