/*
 * GitLab.com variant of GitlabOAuthService, building a sign-in provider that calls back into this
 * service.
 */
package com.valtevik.examples.gitlab;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;

/**
 * GitLab.com OAuth service.
 */
public class GitlabCloudOAuthService extends GitlabOAuthService {

  /**
   * Constructor.
   */
  public GitlabCloudOAuthService() {
    // Passes false where the on-premise service passes true.
    super(false);
  }
  
  @Override
  public ApplicationAuthenticationProvider buildAuthProvider() {
    return new GitLabApplicationAuthenticationProvider(this);
  }
}
