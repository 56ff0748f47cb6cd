package com.valtevik.examples.webauthorgitapi.commitoperationresults;

/**
 * The outcome of committing several documents.
 */
public interface CommitOperationResult {
}
