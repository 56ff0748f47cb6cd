package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.authflow.GitOauthServlet;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.oauther.OAuthServiceDispatcher;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;

/**
 * Servlet that implements the OAuth flow for BitBucket Server.
 */
public class BitbucketServerOAuthServlet extends GitOauthServlet<BitbucketServerAccessToken> {
  
  /**
   * The dispatcher is assigned before super.init() runs, so getDispatcher returns it from then on.
   */
  @Override
  public void init() throws ServletException {
    dispatcher = new BitbucketServerOAuthDispatcher();
    super.init();
  }
  
  public String getPath() {
    // The path used to reach this servlet.
    return "bitbucketserver-oauth";
  }

  public OAuthServiceDispatcher<BitbucketServerAccessToken> getDispatcher() {
    return dispatcher;
  }
}
