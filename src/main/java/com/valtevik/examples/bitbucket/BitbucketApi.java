package com.valtevik.examples.bitbucket;

import com.valtevik.examples.git.GitAccess;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApi;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.InputStream;

import lombok.AllArgsConstructor;

/**
 * Bitbucket access: files are read over Git.
 */
@AllArgsConstructor
public class BitbucketApi implements WebAuthorGitApi {

  /**
   * The session id.
   */
  private final String contextId;

  /**
   * The access token.
   */
  private final BitbucketAccessToken accessToken;

  /**
   * Git access with the session's credentials.
   */
  private final GitAccess gitAccess;

  @Override
  public InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    return gitAccess.read(location);
  }
}
