package com.valtevik.examples.github.hybrid;

import com.valtevik.examples.webauthorgitapi.RepositoryLocation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A repository and one of its branches.
 */
@Getter
@EqualsAndHashCode
@ToString
public class RepositoryAndBranch {

  /**
   * The repository URI.
   */
  private final String repositoryUri;

  /**
   * The branch.
   */
  private final String branch;

  /**
   * @param location A location in the repository and branch.
   */
  public RepositoryAndBranch(RepositoryLocation location) {
    this.repositoryUri = location.getRepositoryUri();
    this.branch = location.getBranch();
  }
}
