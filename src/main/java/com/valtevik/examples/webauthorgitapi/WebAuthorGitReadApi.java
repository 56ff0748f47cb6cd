package com.valtevik.examples.webauthorgitapi;

import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.InputStream;

/**
 * The caller owns the returned stream and must close it, as SubmodulesResolver does with
 * try-with-resources.
 */
public interface WebAuthorGitReadApi {

  /**
   * Get an input stream on the given location.
   * 
   * @param location The location.
   * 
   * @return the input stream.
   */
  InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException;
}
