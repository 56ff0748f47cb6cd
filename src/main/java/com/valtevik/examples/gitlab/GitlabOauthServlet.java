/*
 * Servlet mounted at path gitlab-oauth that hands GitOauthServlet's callback handling to a
 * GitlabOAuthDispatcher backed by the injected GitlabCloudOAuthService.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.authflow.GitOauthServlet;
import com.valtevik.examples.oauther.OAuthService;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.exml.plugin.PluginContext;

public class GitlabOauthServlet extends GitOauthServlet<GitlabAccessToken> {
  static final String PATH = "gitlab-oauth";
  
  /**
   * Gitlab OAuth service.
   */
  @PluginContext
  private GitlabCloudOAuthService gitLabOAuthService;

  @Override
  public void init() throws ServletException {
    // The dispatcher is assigned before super.init() runs, and the anonymous subclass reads
    // gitLabOAuthService when it is called, not when it is created.
    super.dispatcher = new GitlabOAuthDispatcher() {
        @Override
        protected OAuthService<GitlabAccessToken> getOAuthService() {
          return gitLabOAuthService;
        }
    };
    
    super.init();
  }
  
  public String getPath() {
    return PATH;
  }

}
