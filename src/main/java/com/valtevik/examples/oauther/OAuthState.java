/*
 * Holds one OAuth state token, a random UUID string that may end with a fixed suffix marking an
 * authentication flow. Lombok supplies equality on the token, a string constructor and toString.
 */
package com.valtevik.examples.oauther;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class OAuthState {

  private static final String AUTHENTICATION_STATE_SUFIX = "_authentication_";

  /**
   * The state code.
   */
  private final String stateCode;

  public OAuthState() {
    stateCode = UUID.randomUUID().toString();
  }
  
  public OAuthState(boolean isForAuthentication) {
    stateCode = UUID.randomUUID().toString() + AUTHENTICATION_STATE_SUFIX;
  }

  public String getCode() {
    return stateCode;
  }

  public boolean isForAuthentication() {
    // A null code from the string constructor gives false.
    return stateCode != null && stateCode.endsWith(AUTHENTICATION_STATE_SUFIX);
  }
}
