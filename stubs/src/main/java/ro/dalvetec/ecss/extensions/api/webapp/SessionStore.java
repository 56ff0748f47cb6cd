/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp;

/**
 * Values the host keeps for each user session.
 */
public interface SessionStore {

  /**
   * @param sessionId The session id.
   * @param key The key.
   * @return The value, or null.
   */
  Object get(String sessionId, String key);

  /**
   * @param sessionId The session id.
   * @param key The key.
   * @param value The value.
   */
  void put(String sessionId, String key, Object value);

  /**
   * Same as put, without refreshing the session cookie.
   *
   * @param sessionId The session id.
   * @param key The key.
   * @param value The value.
   */
  void putWithoutSessionCookieRefresh(String sessionId, String key, Object value);

  /**
   * @param sessionId The session id.
   * @param key The key.
   */
  void remove(String sessionId, String key);

  /**
   * Drops every session.
   */
  void invalidateAll();
}
