package com.valtevik.examples.gitlab;

import com.valtevik.examples.webauthorgitapi.RepositoryLocation;

/**
 * File content and metadata.
 */
public class GitLabFile {
  /**
   * The location where the file is residing.
   */
  private RepositoryLocation location;
  
  /**
   * File content.
   */
  private byte[] content;
  
  /**
   * The last commit id that affected this file.
   */
  private String lastCommitId;

  /**
   * Constructor.
   * 
   * @param location     The repository url, branch and path to the file.
   * @param content      The file content as bytes.
   * @param lastCommitId ID of the last commit in which the file was affected.
   */
  public GitLabFile(RepositoryLocation location, byte[] content, String lastCommitId) {
    this.location = location;
    // The array is kept as given, not copied, so later changes by the caller show through.
    this.content = content;
    this.lastCommitId = lastCommitId;
  }

  /**
   * Getter for the file's repository location.
   * 
   * @return The location data.
   */
  public RepositoryLocation getLocation() {
    return location;
  }

  /**
   * Getter for the content of the file.
   * 
   * @return The file's content.
   */
  public byte[] getContent() {
    // Returns the stored array itself; modifying it changes this file's content.
    return content;
  }

  /**
   * Return the last commit id that this file is a part of.
   * 
   * @return The last commit id that affected this file.
   */
  public String getLastCommitId() {
    return lastCommitId;
  }
}
