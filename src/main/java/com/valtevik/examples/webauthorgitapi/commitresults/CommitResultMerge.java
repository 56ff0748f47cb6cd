package com.valtevik.examples.webauthorgitapi.commitresults;

import lombok.AllArgsConstructor;
import lombok.Getter;
import ro.dalvetec.merge.MergeResult;

/**
 * The document changed on the remote meanwhile: nothing was pushed, the merged content is offered.
 */
@Getter
@AllArgsConstructor
public class CommitResultMerge implements CommitResult {

  /**
   * The merge of the user's and the remote's changes.
   */
  private final MergeResult mergeResult;

  /**
   * The SHA of the file on the remote.
   */
  private final String latestSha;
}
