/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.webapp.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's sign-in manager.
 */
public class ApplicationAuthenticationManager {

  /**
   * The signed-in users.
   */
  private final ApplicationUserStore applicationUserStore = new ApplicationUserStore();

  /**
   * The sign-in providers, in the order they were added.
   */
  private final List<ApplicationAuthenticationProvider> providers = new CopyOnWriteArrayList<>();

  /**
   * @return The store of signed-in users.
   */
  public ApplicationUserStore getApplicationUserStore() {
    return applicationUserStore;
  }

  /**
   * Lists a sign-in provider on the login page.
   *
   * @param provider The provider.
   */
  public void addApplicationAuthenticationProvider(ApplicationAuthenticationProvider provider) {
    providers.add(provider);
  }

  /**
   * @return The sign-in providers.
   */
  public List<ApplicationAuthenticationProvider> getApplicationAuthenticationProviders() {
    return providers;
  }
}
