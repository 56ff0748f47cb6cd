package com.valtevik.examples.webauthorgitapi.commitresults;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The commit failed.
 */
@Getter
@AllArgsConstructor
public class CommitResultFail implements CommitResult {

  /**
   * Why.
   */
  private final String message;
}
