package com.valtevik.examples.bitbucket;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A Bitbucket access token and the user it was given to.
 */
@Getter
@AllArgsConstructor
public class BitbucketAccessToken {

  /**
   * The access token.
   */
  private final String accessToken;

  /**
   * The user name.
   */
  private final String username;
}
