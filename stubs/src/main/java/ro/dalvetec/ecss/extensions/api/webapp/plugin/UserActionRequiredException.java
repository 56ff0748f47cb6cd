/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.io.IOException;

/**
 * Tells the host that the user must act (for example log in) before the operation can go on.
 */
public class UserActionRequiredException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What the user must do.
   */
  public UserActionRequiredException(String message) {
    super(message);
  }
}
