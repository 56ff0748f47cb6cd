/*
 * On-premise GitLab variant of GitlabOAuthService, building the enterprise sign-in provider around
 * itself.
 */
package com.valtevik.examples.gitlab;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;

/**
 * GitLab Enterprise OAuth service.
 */
public class GitlabEnterpriseOAuthService extends GitlabOAuthService {

  /**
   * Constructor.
   */
  public GitlabEnterpriseOAuthService() {
    // Passes true where the GitLab.com service passes false.
    super(true);
  }

  @Override
  public ApplicationAuthenticationProvider buildAuthProvider() {
    return new GitLabEnterpriseApplicationAuthenticationProvider(this);
  }
}
