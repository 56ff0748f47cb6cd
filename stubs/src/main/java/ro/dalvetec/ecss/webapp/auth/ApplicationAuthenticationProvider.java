/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.webapp.auth;

import java.net.URL;

/**
 * A way for users to sign in to the host, listed on its login page.
 */
public interface ApplicationAuthenticationProvider {

  /**
   * @return The name shown on the login page.
   */
  String getName();

  /**
   * @return The icon shown on the login page.
   */
  String getIcon();

  /**
   * @return The path the provider comes back to after sign-in.
   */
  String getCallbackPath();

  /**
   * @param sessionId The session id.
   * @return Where to send the user to sign in.
   */
  URL prepareAuthenticationRedirect(String sessionId);

  /**
   * @return Whether the sign-in also asks for authorization.
   */
  boolean isAskingForAuthorization();
}
