/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.webapp.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user signed in for each session.
 */
public class ApplicationUserStore {

  /**
   * Users by session id.
   */
  private final Map<String, ApplicationUser> users = new ConcurrentHashMap<>();

  /**
   * Signs the user in for the session.
   *
   * @param sessionId The session id.
   * @param user The user.
   */
  public void authenticateApplicationUser(String sessionId, ApplicationUser user) {
    users.put(sessionId, user);
  }

  /**
   * @param sessionId The session id.
   * @return The user signed in for the session, or null.
   */
  public ApplicationUser getApplicationUser(String sessionId) {
    return users.get(sessionId);
  }
}
