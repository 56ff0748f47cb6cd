/*
 * Azure-specific OAuth dispatcher, left abstract so that a subclass supplies the OAuth service;
 * its token refresh always returns null.
 */
package com.valtevik.examples.azure;

import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthServiceDispatcher;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;

public abstract class AzureDevOpsOauthDispatcher extends OAuthServiceDispatcher<AzureDevOpsCredentials> {
  
  private static final long serialVersionUID = 1L;

  @Override
  protected AzureDevOpsCredentials refreshAccessToken(HttpServletRequest req,
      OAuthService<AzureDevOpsCredentials> oAuthService) {
    return null;
  }
  
}
