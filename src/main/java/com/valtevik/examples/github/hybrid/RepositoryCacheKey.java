package com.valtevik.examples.github.hybrid;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Key of a cached clone: the repository and branch, for one editing session.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class RepositoryCacheKey {

  /**
   * The repository and branch.
   */
  private final RepositoryAndBranch repositoryAndBranch;

  /**
   * The editing session.
   */
  @Getter
  private final GitEditingSessionId gitEditingSessionId;
}
