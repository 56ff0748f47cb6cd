package com.valtevik.examples.webauthorgitapi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document as read, with the SHAs it was read at.
 */
@Getter
@AllArgsConstructor
public class GitDocumentInfo {

  /**
   * The content.
   */
  private final String content;

  /**
   * The SHA of the file.
   */
  private final String fileSha;

  /**
   * The SHA of the commit.
   */
  private final String commitSha;
}
