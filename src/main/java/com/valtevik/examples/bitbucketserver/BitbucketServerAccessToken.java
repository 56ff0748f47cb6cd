package com.valtevik.examples.bitbucketserver;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A Bitbucket Server access token and the user it was given to.
 */
@Getter
@AllArgsConstructor
public class BitbucketServerAccessToken {

  /**
   * The access token.
   */
  private final String accessToken;

  /**
   * The user name.
   */
  private final String userName;
}
