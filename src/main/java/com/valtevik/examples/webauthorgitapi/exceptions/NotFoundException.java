package com.valtevik.examples.webauthorgitapi.exceptions;

import com.valtevik.examples.webauthorgitapi.RepositoryLocation;

/**
 * Nothing stands at a location.
 */
public class NotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param location The location.
   */
  public NotFoundException(RepositoryLocation location) {
    super("Not found: " + location);
  }
}
