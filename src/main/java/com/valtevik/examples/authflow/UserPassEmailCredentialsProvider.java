package com.valtevik.examples.authflow;

import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import lombok.Getter;

/**
 * User name and password credentials for JGit, with the user's email.
 */
@Getter
public class UserPassEmailCredentialsProvider extends UsernamePasswordCredentialsProvider {

  /**
   * The user name.
   */
  private final String userName;

  /**
   * The user's email, or null.
   */
  private final String email;

  /**
   * Constructor.
   * 
   * @param userName The user name.
   * @param password The password, or null for none.
   * @param email The user's email, or null.
   */
  public UserPassEmailCredentialsProvider(String userName, String password, String email) {
    super(userName, password != null ? password.toCharArray() : new char[0]);
    this.userName = userName;
    this.email = email;
  }
}
