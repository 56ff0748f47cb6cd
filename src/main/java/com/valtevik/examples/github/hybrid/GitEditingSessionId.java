package com.valtevik.examples.github.hybrid;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The id of an editing session of a git document.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class GitEditingSessionId {

  /**
   * The editing session id.
   */
  private final String id;
}
