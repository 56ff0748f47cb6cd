/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.merge;

/**
 * How a merge settles conflicting changes.
 */
public enum MergeConflictResolutionMethods {
  /**
   * Keep the left (current) side.
   */
  USE_LEFT
}
