package com.valtevik.examples.webauthorgitapi.commitoperationresults;

import com.valtevik.examples.webauthorgitapi.DocumentToCommit;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The branch moved on the remote: nothing was pushed.
 */
@Getter
@AllArgsConstructor
public class MergeCommitOperationResult implements CommitOperationResult {

  /**
   * Whether the documents were merged.
   */
  private final boolean merged;

  /**
   * The SHA of the branch on the remote.
   */
  private final String latestSha;

  /**
   * The merged documents, or null.
   */
  private final List<DocumentToCommit> mergedDocuments;
}
