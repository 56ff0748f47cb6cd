package com.valtevik.examples.webauthorgitapi;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A path on a branch of a repository.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class RepositoryLocation {

  /**
   * The repository URI.
   */
  private final String repositoryUri;

  /**
   * The branch, or a commit SHA.
   */
  private final String branch;

  /**
   * The path in the repository.
   */
  private final String path;

  /**
   * @return The location of .gitmodules on the same repository and branch.
   */
  public RepositoryLocation getGitModulesLocation() {
    return new RepositoryLocation(repositoryUri, branch, ".gitmodules");
  }
}
