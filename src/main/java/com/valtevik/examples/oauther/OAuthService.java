/*
 * Defines the provider-specific side of an OAuth flow that OAuthServiceDispatcher drives. A fresh
 * state is saved in the plugin session store under Constants.OAUTH_SESS_KEY and put into the
 * provider URL. The callback's state and code are then read, and the code is exchanged for a token
 * and handed to onAccessTokenReceived. Tokens obtained by a refresh or sync go to
 * onAccessTokenRefreshed.
 */
package com.valtevik.examples.oauther;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

public interface OAuthService<AccessTokenType> {
 
  AccessTokenType toAccessTokenType(String accessToken);

  /**
   * The default reads the code query parameter and does not use savedState.
   */
  default String getAuthorizedCode(HttpServletRequest req, OAuthState savedState) {
    return  req.getParameter("code");
  }

  default OAuthState createStateForAuthorizationUrl(String sessionId) {
    OAuthState state = new OAuthState();
    WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    SessionStore sessionStore = pluginWorkspace.getSessionStore();
    // The dispatcher reads and removes this entry when the callback arrives, so it must be stored
    // before the user is sent to the provider.
    sessionStore.putWithoutSessionCookieRefresh(sessionId, Constants.OAUTH_SESS_KEY, state);
    return state;
  }
  
  default OAuthState createStateForAuthenticationUrl(String sessionId) {
    OAuthState state = new OAuthState(true);
    WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    SessionStore sessionStore = pluginWorkspace.getSessionStore();
    sessionStore.putWithoutSessionCookieRefresh(sessionId, Constants.OAUTH_SESS_KEY, state);
    return state;
  }
  
  default OAuthState getStateFromAuthorizationCallback(HttpServletRequest req) {
    // Wraps the raw state parameter; when it is absent the code is null and never equals a stored
    // state.
    return new OAuthState(req.getParameter("state"));
  }
  
  String getAuthorizationUrl(OAuthState state);

  AccessTokenType extractAccessToken(String code);

  AccessTokenType refreshAccessToken(AccessTokenType refreshToken);
  
  void onAccessTokenReceived(AccessTokenType accessTokenObj, String sessionId, OAuthState savedState);

  void onAccessTokenRefreshed(AccessTokenType refreshedAccessTokenObj, String sessionId);

}
