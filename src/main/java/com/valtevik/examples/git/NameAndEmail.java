package com.valtevik.examples.git;

import lombok.Getter;

/**
 * The name and email of a committer, with fallbacks for missing ones.
 */
@Getter
public class NameAndEmail {

  /**
   * The name, "unknown" when missing.
   */
  private final String name;

  /**
   * The email, empty when missing.
   */
  private final String email;

  /**
   * Constructor.
   * 
   * @param name The name, or null.
   * @param email The email, or null.
   */
  public NameAndEmail(String name, String email) {
    this.name = name != null ? name : "unknown";
    this.email = email != null ? email : "";
  }
}
