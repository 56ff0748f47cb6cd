/*
 * Abstract GitLab dispatcher in which subclasses supply the OAuth service. A token refresh first
 * looks up the session's stored token by that service's credentials type, then asks the given
 * service to refresh it.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthServiceDispatcher;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;

/**
 * Dispatcher for GitLab OAuth service.
 */
public abstract class GitlabOAuthDispatcher extends OAuthServiceDispatcher<GitlabAccessToken> {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 1L;
  
  @Override
  protected abstract OAuthService<GitlabAccessToken> getOAuthService();
  
  @Override
  protected GitlabAccessToken refreshAccessToken(HttpServletRequest req, OAuthService<GitlabAccessToken> oAuthService) {
    // getOAuthService() must return a GitlabOAuthService, or this cast fails.
    GitlabOAuthService gitlabOAuthService = (GitlabOAuthService) getOAuthService(); 
    // The token is looked up by the HTTP session id and the credentials type, then cast to
    // GitlabAccessToken.
    GitlabAccessToken accessToken = (GitlabAccessToken) GitCredentialsProvider.getAccessToken(req.getSession().getId(), gitlabOAuthService.getCredentialsType());
    // The refresh is done by the oAuthService argument, not by getOAuthService().
    return oAuthService.refreshAccessToken(accessToken);
  }
}
