/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.webapp.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user signed in to the host.
 */
@Getter
@AllArgsConstructor
public class ApplicationUser {

  /**
   * The id at the sign-in provider.
   */
  private final String id;

  /**
   * The display name.
   */
  private final String name;

  /**
   * The email.
   */
  private final String email;
}
