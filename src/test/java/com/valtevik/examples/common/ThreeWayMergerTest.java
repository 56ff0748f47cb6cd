/*
 * Checks ThreeWayMerger on base, current and other texts, with conflicts resolved to the left,
 * that is, the current side.
 */
package com.valtevik.examples.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ro.dalvetec.merge.MergeConflictResolutionMethods;
import ro.dalvetec.merge.MergeResult;

/**
 * The line merge that commitFile offers.
 */
class ThreeWayMergerTest {

  private final ThreeWayMerger merger = new ThreeWayMerger();

  @Test
  void conflictsKeepTheCurrentSideAndOtherChangesAreTaken() {
    // b was changed on both sides, so mine is kept, while e changed only on the other side, so
    // theirs is taken; mergingOccurred is true.
    MergeResult result = merger.merge("a\nb\nc\nd\ne\n", "a\nmine\nc\nd\ne\n", "a\nother\nc\nd\ntheirs\n",
        MergeConflictResolutionMethods.USE_LEFT);
    assertEquals("a\nmine\nc\nd\ntheirs\n", result.getMergedContent());
    assertTrue(result.mergingOccurred());

    // When the only change conflicts, the result equals the current side and mergingOccurred is
    // false.
    result = merger.merge("a\nb", "a\nmine", "a\ntheirs", MergeConflictResolutionMethods.USE_LEFT);
    assertEquals("a\nmine", result.getMergedContent());
    assertFalse(result.mergingOccurred());
  }
}
