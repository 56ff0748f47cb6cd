/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.merge;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a three-way merge.
 */
@AllArgsConstructor
public class MergeResult {

  /**
   * The merged text.
   */
  @Getter
  private final String mergedContent;

  /**
   * Whether the merge changed the current text.
   */
  private final boolean mergingOccurred;

  /**
   * @return Whether the merge changed the current text.
   */
  public boolean mergingOccurred() {
    return mergingOccurred;
  }
}
