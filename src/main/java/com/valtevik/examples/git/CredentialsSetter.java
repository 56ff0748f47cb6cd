package com.valtevik.examples.git;

import org.eclipse.jgit.api.TransportCommand;

/**
 * Sets the user's credentials on the JGit commands that reach a remote.
 */
public interface CredentialsSetter {

  /**
   * @param command The command.
   * @return The same command, with the credentials set.
   */
  <T extends TransportCommand<?, ?>> T setCredentials(T command);

  /**
   * @return The user name, or null.
   */
  String getUserName();

  /**
   * @return The user's email, or null.
   */
  String getEmail();
}
