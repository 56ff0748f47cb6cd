package com.valtevik.examples.github;

import java.net.URL;

/**
 * The URL protocols of git documents.
 */
public class GithubUrlStreamHandler {

  private GithubUrlStreamHandler() {}

  /**
   * The kinds of git document, each with its URL protocol.
   */
  public enum GitProtocol {
    /**
     * A GitHub document.
     */
    GITHUB("github"),
    /**
     * A GitHub document, under the second protocol.
     */
    GITHUB1("github1"),
    /**
     * A Bitbucket document.
     */
    BITBUCKET("bitbucket"),
    /**
     * A Bitbucket Server document.
     */
    BITBUCKET_SERVER("bitbucket-server"),
    /**
     * A GitLab.com document.
     */
    GITLAB("gitlab"),
    /**
     * An on-premise GitLab document.
     */
    GITLAB_ENTERPRISE("gitlab-enterprise");

    /**
     * The URL protocol.
     */
    private final String protocol;

    /**
     * @param protocol The URL protocol.
     */
    GitProtocol(String protocol) {
      this.protocol = protocol;
    }

    /**
     * @param url A URL.
     * @return Whether it is the URL of a git document.
     */
    public static boolean canHandle(URL url) {
      return valueOf(url) != null;
    }

    /**
     * @param url A URL.
     * @return The kind of git document of the URL, or null.
     */
    public static GitProtocol valueOf(URL url) {
      for (GitProtocol gitProtocol : values()) {
        if (gitProtocol.protocol.equals(url.getProtocol())) {
          return gitProtocol;
        }
      }
      return null;
    }
  }
}
