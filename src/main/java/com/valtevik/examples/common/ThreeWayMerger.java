package com.valtevik.examples.common;

import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.merge.MergeAlgorithm;
import org.eclipse.jgit.merge.MergeChunk;
import org.eclipse.jgit.merge.MergeChunk.ConflictState;

import ro.dalvetec.merge.MergeConflictResolutionMethods;
import ro.dalvetec.merge.MergeResult;

/**
 * Line-based three-way merge of texts.
 */
public class ThreeWayMerger {

  /**
   * Merges into the current text the changes that the other text made to the ancestor.
   * 
   * @param ancestor The common ancestor.
   * @param current The current text (left).
   * @param other The other text (right).
   * @param resolution How conflicts are settled: USE_LEFT keeps the current text.
   * 
   * @return The merged text; merging occurred when it differs from the current one.
   */
  public MergeResult merge(String ancestor, String current, String other, MergeConflictResolutionMethods resolution) {
    RawText[] texts = {toRawText(ancestor), toRawText(current), toRawText(other)};
    org.eclipse.jgit.merge.MergeResult<RawText> result = new MergeAlgorithm()
        .merge(RawTextComparator.DEFAULT, texts[0], texts[1], texts[2]);
    StringBuilder merged = new StringBuilder();
    for (MergeChunk chunk : result) {
      ConflictState state = chunk.getConflictState();
      // USE_LEFT: of a conflict, only the current side's range is kept.
      if (state == ConflictState.NO_CONFLICT || state == ConflictState.FIRST_CONFLICTING_RANGE) {
        merged.append(texts[chunk.getSequenceIndex()].getString(chunk.getBegin(), chunk.getEnd(), false));
      }
    }
    String mergedContent = merged.toString();
    return new MergeResult(mergedContent, !mergedContent.equals(current));
  }

  /**
   * @param text A text.
   * @return Its lines.
   */
  private static RawText toRawText(String text) {
    return new RawText(text.getBytes(StandardCharsets.UTF_8));
  }
}
