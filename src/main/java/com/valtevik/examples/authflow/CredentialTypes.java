package com.valtevik.examples.authflow;

/**
 * The kinds of credentials a session can hold, one slot each.
 */
public enum CredentialTypes {
  /**
   * User name and password for any Git server.
   */
  USERPASS,
  /**
   * GitHub access token.
   */
  GITHUB,
  /**
   * Bitbucket access token.
   */
  BITBUCKET,
  /**
   * Bitbucket Server access token.
   */
  BITBUCKET_SERVER,
  /**
   * GitLab.com access token.
   */
  GITLAB,
  /**
   * On-premise GitLab access token.
   */
  GITLAB_E,
  /**
   * Azure DevOps credentials.
   */
  AZURE_DEVOPS
}
