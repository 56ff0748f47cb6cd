package com.valtevik.examples.gitlab;

/**
 * GitLab REST API versions that can be targeted.
 */
public enum GitLabApiVersion {
  /*
   * Version 3 of the API.
   */
  V3,
  
  /**
   * Version 4 of the API.
   */
  V4;
}
