package com.valtevik.examples.oauther;

/**
 * Fixed key shared by the service, which stores the state, and the dispatcher, which reads and
 * removes it.
 */
public class Constants {

  /**
   * Key in current HTTP session that holds the OAuth state token.
   */
  public static final String OAUTH_SESS_KEY = "oauth::sess::key";

}
