package com.valtevik.examples.webauthorgitapi.commitresults;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The document was committed and pushed.
 */
@Getter
@AllArgsConstructor
public class CommitResultOK implements CommitResult {

  /**
   * The SHA of the new commit.
   */
  private final String commitSha;

  /**
   * The SHA of the committed file.
   */
  private final String fileSha;
}
