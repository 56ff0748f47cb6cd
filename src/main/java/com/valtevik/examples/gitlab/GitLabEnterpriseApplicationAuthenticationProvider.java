/*
 * Describes on-premise GitLab sign-in, backed by a GitlabEnterpriseOAuthService. It works the same
 * way as the GitLab.com provider and differs only in its name, its monochrome icon and its
 * callback servlet path.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.oauther.OAuthState;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;

public class GitLabEnterpriseApplicationAuthenticationProvider implements ApplicationAuthenticationProvider {

  /**
   * The provider.
   */
  private GitlabEnterpriseOAuthService gitLabEnterpriseOAuthService;

  /**
   * Constructor.
   * 
   * @param gitLabEnterpriseOAuthService Provide information about oauth authentication and config.
   */
  public GitLabEnterpriseApplicationAuthenticationProvider(GitlabEnterpriseOAuthService gitLabEnterpriseOAuthService) {
    this.gitLabEnterpriseOAuthService = gitLabEnterpriseOAuthService;
  }

  @Override
  public String getName() {
    return "GitLab on-premise";
  }

  @Override
  public String getIcon() {
    return "../plugin-resources/github-static/" + "gitlab-mono@2x.png";
  }

  @Override
  public String getCallbackPath() {
    // With PATH "gitlab-e-oauth" this yields ../plugins-dispatcher/gitlab-e-oauth, the same path
    // GitlabEnterpriseOauthServlet reports from getPath.
    return "../plugins-dispatcher/" + GitlabEnterpriseOauthServlet.PATH;
  }

  @Override
  public URL prepareAuthenticationRedirect(String sessionId) {
    // Each redirect asks the service for new state bound to the session id before it builds the
    // URL.
    OAuthState state = gitLabEnterpriseOAuthService.createStateForAuthenticationUrl(sessionId);
    try {
      return new URL(gitLabEnterpriseOAuthService.getAuthorizationUrl(state));
    } catch (MalformedURLException e) {
      // A malformed authorization URL is rethrown unchecked, wrapped in UncheckedIOException.
      throw new UncheckedIOException(e);
    }
  }
  
  @Override
  public boolean isAskingForAuthorization() {
    return true;
  }
}
