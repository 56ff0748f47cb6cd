/*
 * Describes GitLab.com sign-in to the web application: a name, an icon, a callback path under the
 * plugins dispatcher, and a redirect URL built by the GitlabOAuthService passed to the
 * constructor.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.oauther.OAuthState;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;

public class GitLabApplicationAuthenticationProvider implements ApplicationAuthenticationProvider {

  private GitlabOAuthService gitLabOAuthService;
  
  public GitLabApplicationAuthenticationProvider (GitlabOAuthService gitLabOAuthService){
    this.gitLabOAuthService = gitLabOAuthService;
  }
  
  @Override
  public String getName() {
    return "GitLab";
  }

  @Override
  public String getIcon() {
    return "../plugin-resources/github-static/" + "gitlab@2x.png";
  }

  @Override
  public String getCallbackPath() {
    // Follows GitlabOauthServlet.PATH, so renaming that constant moves the callback too.
    return "../plugins-dispatcher/" + GitlabOauthServlet.PATH;
  }

  @Override
  public URL prepareAuthenticationRedirect(String sessionId) {
    // State is created from this session id first, so the authorization URL carries state bound to
    // the session.
    OAuthState state = gitLabOAuthService.createStateForAuthenticationUrl(sessionId);
    try {
      return new URL(gitLabOAuthService.getAuthorizationUrl(state));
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
