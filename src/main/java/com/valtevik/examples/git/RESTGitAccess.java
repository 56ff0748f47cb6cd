package com.valtevik.examples.git;

import com.valtevik.examples.common.ThreeWayMerger;

/**
 * The shared instances that every {@link GitAccess} is made with.
 */
public class RESTGitAccess {

  /**
   * The local clones of the repositories.
   */
  public static final RepositoryProvider repositoryProvider = new RepositoryProvider();

  /**
   * Merges documents.
   */
  public static final ThreeWayMerger merger = new ThreeWayMerger();

  private RESTGitAccess() {}
}
