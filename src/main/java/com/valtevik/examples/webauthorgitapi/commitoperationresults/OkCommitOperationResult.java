package com.valtevik.examples.webauthorgitapi.commitoperationresults;

import com.valtevik.examples.webauthorgitapi.DocumentToCommit;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The documents were committed and pushed.
 */
@Getter
@AllArgsConstructor
public class OkCommitOperationResult implements CommitOperationResult {

  /**
   * The SHA of the new commit.
   */
  private final String commitSha;

  /**
   * The committed documents.
   */
  private final List<DocumentToCommit> documents;
}
