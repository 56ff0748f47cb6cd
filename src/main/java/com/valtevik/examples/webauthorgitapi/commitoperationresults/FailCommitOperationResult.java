package com.valtevik.examples.webauthorgitapi.commitoperationresults;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The commit failed.
 */
@Getter
@AllArgsConstructor
public class FailCommitOperationResult implements CommitOperationResult {

  /**
   * The HTTP status that reports the failure.
   */
  private final int status;

  /**
   * Why.
   */
  private final String message;
}
