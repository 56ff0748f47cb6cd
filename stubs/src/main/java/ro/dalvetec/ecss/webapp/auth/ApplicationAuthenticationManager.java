/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.webapp.auth;

/**
 * The host's sign-in manager.
 */
public class ApplicationAuthenticationManager {

  /**
   * The signed-in users.
   */
  private final ApplicationUserStore applicationUserStore = new ApplicationUserStore();

  /**
   * @return The store of signed-in users.
   */
  public ApplicationUserStore getApplicationUserStore() {
    return applicationUserStore;
  }
}
