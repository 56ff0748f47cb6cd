package com.valtevik.examples.webauthorgitapi.commitresults;

/**
 * The outcome of committing one document.
 */
public interface CommitResult {
}
