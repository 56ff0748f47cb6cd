/*
 * Puts one UserPassEmailCredentialsProvider on each JGit transport command it is given, and
 * reports that provider's user name and email, so clones, fetches and pulls all authenticate with
 * the same credentials.
 */
package com.valtevik.examples.git;

import com.valtevik.examples.authflow.UserPassEmailCredentialsProvider;

import org.eclipse.jgit.api.TransportCommand;

/**
 * {@link CredentialsSetter} with a user name and password.
 */
public class CredentialsSetterWithUserPass implements CredentialsSetter {

  /**
   * The credentials.
   */
  private final UserPassEmailCredentialsProvider credentialsProvider;

  /**
   * Constructor.
   * 
   * @param credentialsProvider The credentials.
   */
  public CredentialsSetterWithUserPass(UserPassEmailCredentialsProvider credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
  }

  @Override
  public <T extends TransportCommand<?, ?>> T setCredentials(T command) {
    // Returning the command lets callers keep chaining setters and then call().
    command.setCredentialsProvider(credentialsProvider);
    return command;
  }

  @Override
  public String getUserName() {
    return credentialsProvider.getUserName();
  }

  @Override
  public String getEmail() {
    return credentialsProvider.getEmail();
  }
}
