/*
 * Handles OAuth callbacks for on-premise GitLab at path "gitlab-e-oauth" through a
 * GitlabOAuthDispatcher bound to the injected enterprise OAuth service.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.authflow.GitOauthServlet;
import com.valtevik.examples.oauther.OAuthService;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.exml.plugin.PluginContext;

public class GitlabEnterpriseOauthServlet extends GitOauthServlet<GitlabAccessToken> {

  public static final String PATH = "gitlab-e-oauth";
  
  @PluginContext
  private GitlabEnterpriseOAuthService gitLabOAuthService;
  
  @Override
  public void init() throws ServletException {
    // The anonymous dispatcher reads the injected field on every call rather than copying it, and
    // it is assigned before super.init() runs.
    dispatcher = new GitlabOAuthDispatcher() {
      @Override
      protected OAuthService<GitlabAccessToken> getOAuthService() {
        return gitLabOAuthService;
      }
    };
    super.init();
  }

  @Override
  public String getPath() {
    return PATH;
  }
}
