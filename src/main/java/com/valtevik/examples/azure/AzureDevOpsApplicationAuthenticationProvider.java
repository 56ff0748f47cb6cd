/*
 * Plugs Azure DevOps sign-in into the application's authentication providers. It supplies a
 * display name, an icon and a callback path, and builds the redirect URL by asking the OAuth
 * service for a state created from the session id and then for the authorization URL that carries
 * that state.
 */
package com.valtevik.examples.azure;

import com.valtevik.examples.oauther.OAuthState;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;

public class AzureDevOpsApplicationAuthenticationProvider implements ApplicationAuthenticationProvider {

  private AzureDevOpsOAuthService oAuthService;

  public AzureDevOpsApplicationAuthenticationProvider(AzureDevOpsOAuthService oAuthService) {
    this.oAuthService = oAuthService;
  }

  @Override
  public String getName() {
    return "Azure DevOps";
  }

  @Override
  public String getIcon() {
    return "../plugin-resources/github-static/AzureDevOps.svg";
  }

  @Override
  public String getCallbackPath() {
    // Resolves to ../plugins-dispatcher/azure-oauth, the same PATH constant the OAuth servlet
    // reports as its own path.
    return "../plugins-dispatcher/" + AzureDevOpsOAuthServlet.PATH;
  }

  @Override
  public URL prepareAuthenticationRedirect(String sessionId) {
    OAuthState state = oAuthService.createStateForAuthenticationUrl(sessionId);

    try {
      return new URL(oAuthService.getAuthorizationUrl(state));
    } catch (MalformedURLException e) {
      // This method declares no checked exception, so a malformed authorization URL is rethrown as
      // UncheckedIOException.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean isAskingForAuthorization() {
    return true;
  }
}
