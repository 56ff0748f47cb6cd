package com.valtevik.examples.webauthorgitapi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document and the content to commit for it.
 */
@Getter
@AllArgsConstructor
public class DocumentToCommit {

  /**
   * The document's location.
   */
  private final RepositoryLocation location;

  /**
   * The content to commit.
   */
  private final byte[] contentToCommit;
}
