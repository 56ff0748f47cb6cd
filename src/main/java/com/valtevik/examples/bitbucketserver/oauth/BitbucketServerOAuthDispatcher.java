/*
 * Plugs Bitbucket Server into the generic OAuth dispatcher by handing it one shared service
 * instance, declining token refresh, and accepting a callback only when the saved and received
 * state codes match and are non-empty.
 */
package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthServiceDispatcher;
import com.valtevik.examples.oauther.OAuthState;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;

public class BitbucketServerOAuthDispatcher extends OAuthServiceDispatcher<BitbucketServerAccessToken>{
  
  /**
   * The serial version UID. 
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * The OAuth service.
   */
  static BitbucketServerOAuthService service = new BitbucketServerOAuthService();

  @Override
  protected OAuthService<BitbucketServerAccessToken> getOAuthService() {
    // The static instance is shared by every dispatcher.
    return service ;
  }

  @Override
  protected BitbucketServerAccessToken refreshAccessToken(HttpServletRequest req,
      OAuthService<BitbucketServerAccessToken> oAuthService) {
    
    // Refreshing the access token is not supported.
    return null;
  }

  @Override
  public boolean validateState(OAuthState savedState, OAuthState receivedState) {
    
    boolean stateIsValid = savedState != null && !savedState.getCode().isEmpty();
    
    boolean oauthTokenIsValid = receivedState != null && receivedState.getCode() != null
        && !receivedState.getCode().isEmpty();
    
    // For example, saved "abc" with received "abc" passes, while a received "" or "abd" fails.
    return stateIsValid && oauthTokenIsValid 
        && savedState.getCode().equals(receivedState.getCode());
  }

}
