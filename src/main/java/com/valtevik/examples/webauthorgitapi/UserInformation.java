package com.valtevik.examples.webauthorgitapi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user signed in at a Git provider.
 */
@Getter
@AllArgsConstructor
public class UserInformation {

  /**
   * The user's id at the provider.
   */
  private final String id;

  /**
   * The display name.
   */
  private final String displayName;

  /**
   * The email.
   */
  private final String email;
}
