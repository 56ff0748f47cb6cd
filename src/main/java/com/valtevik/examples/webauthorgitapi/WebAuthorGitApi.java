package com.valtevik.examples.webauthorgitapi;

import com.valtevik.examples.webauthorgitapi.commitoperationresults.CommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResult;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.IOException;
import java.util.List;

import ro.dalvetec.net.protocol.FolderEntryDescriptor;

/**
 * The API for Oxygen Web Author communication with the repository.<br/>
 * 
 * The methods it describes are design and security agnostic, allowing for many implementations with
 * different security policies. An implementation can use a user's identity to obey the rights that user has on
 * the repository or one which uses a system identity assuming access control and security is provided by
 * the webapp's authentication and authorization mechanisms or other approaches combining these.
 */
public interface WebAuthorGitApi extends WebAuthorGitReadApi {

	/**
	 * Returns the contents of the file at the given location from the given commit.
	 * 
	 * @param location The file's repository location.
	 * @param commitSha The SHA of a commit that contains the file.
	 * @param encoding The content's encoding.
	 * @return A string of the file's contents.
	 * @throws NotAuthorizedException When missing or invalid credentials are provided.
	 * @throws NotFoundException If the file or commit is not found.
	 */
	default String getContentAtCommit(RepositoryLocation location, String commitSha, String encoding) throws NotAuthorizedException,  NotFoundException {
		// Every default here throws, so an implementation only supports the operations it
		// overrides. Callers get IllegalStateException for the rest.
		throw new IllegalStateException("This method is not implemented.");
	}

    /**
     * The method attempts to get contents at the given commit SHA by default. In case it's missing, we return the content
     * at the commit that created the document.
     */
    default String getContentAtCommitOrContentAtCreation(RepositoryLocation location, String commitSha, String encoding)
        throws NotAuthorizedException, NotFoundException {
      // The fallback needs both getContentAtCommit and getShaOfCommitThatCreatedDocument
      // overridden. Otherwise it throws IllegalStateException.
      String content;
      try {
        content = getContentAtCommit(location, commitSha, encoding);
      } catch(NotFoundException e) {
        // This runs only when the requested commit is not found. A NotFoundException from this
        // second lookup, or from reading at the creation commit, propagates to the caller.
        String shaOfCommitThatCreatedDocument = getShaOfCommitThatCreatedDocument(location);
        content = getContentAtCommit(location, shaOfCommitThatCreatedDocument, encoding);
      }
      return content;
    }
	
	/**
	 * Returns the information about current logged in user.
	 * 
	 * @return An object with information about user.
	 * 
	 * @throws NotAuthorizedException When missing or invalid credentials are provided.
	 */
	default UserInformation getUserInformation() throws NotAuthorizedException, IOException {
		// Unlike the other defaults, this also declares IOException, so overrides may fail with
		// I/O errors.
		throw new IllegalStateException("This method is not implemented.");
	}

  /**
   * Get the repositories of given user.
   * 
   * @return The list of users repositories.
   */
  default List<String> getUserRepositories() throws NotAuthorizedException {
    throw new IllegalStateException("This method is not implemented.");
  }

  /**
   * Get branches of repository.
   * 
   * @param repositoryUri The repository URI.
   * @return The list of branches.
   */
  default List<String> getRepoBranches(String repositoryUri) throws NotAuthorizedException {
    throw new IllegalStateException("This method is not implemented.");
  }

  /**
   * List folder from repository.
   * 
   * @param location The folder location.
   * 
   * @return The list of folder entries.
   */
  default List<FolderEntryDescriptor> listFolder(RepositoryLocation location) throws NotAuthorizedException {
    throw new IllegalStateException("This method is not implemented.");
  }

	/**
	 * Checks if user can push on repository.
	 */
	default boolean canPushInRepository(String repositoryUri) throws NotAuthorizedException {
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Creates a fork if not already present.
	 *  
	 * @param repositoryUri The repository uri to fork.
	 * @throws NotAuthorizedException
	 */
	default String createFork(String repositoryUri) throws NotAuthorizedException {
		// The returned string is whatever the implementation reports for the fork. Calling again
		// when a fork exists should not create another.
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Checks if user can push on a specific branch of the repository.
	 */
	default boolean canPushOnBranch(String repositoryUri, String branch) throws NotAuthorizedException {
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
     * Read document and compute SHA
     * 
     * @param location
     *            The location of the document;
     *            
     * @return the {@link GitDocumentInfo} of the document.
     * 
     */
	default GitDocumentInfo getDocument(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Create branch.
	 * 
	 * @param repositoryUri The repository URI.
	 * @param newBranch The name of the branch to create.
	 * @param sourceRepositoryUri The repository URI of the forked repo if used, null otherwise.
	 * @param sourceBranch The branch to be used as a starting point when creating a branch.
	 */
	default void createBranch(String repositoryUri, String newBranch, String sourceRepositoryUri, String sourceBranch) throws NotAuthorizedException {
		// sourceRepositoryUri is null when branching inside the same repository. It is set when
		// the source is a fork.
		throw new IllegalStateException("This method is not implemented.");
	}
	
    /**
     * Write content to the document location.
     * 
     * @param location
     *            The location.
     * @param content The new content.
     * @param message The commit message.
     * @return the result of commit.
     * 
     * @throws NotAuthorizedException When missing or invalid credentials are provided.
     * @throws NotFoundException If the file is not found.
     */
	default CommitResult write(RepositoryLocation location, String content, String message) throws NotAuthorizedException, NotFoundException {
		// write takes no GitDocumentInfo. Compare commit, which receives the document info read
		// earlier through getDocument.
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Write document to repository and commit changes.
	 * 
	 * @param location The document location.
	 * @param content The new content to be written.
	 * @param message The commit message.
	 * @param docInfo The document info.
	 * @return The result of commit.
	 * 
	 * @throws NotAuthorizedException If the user does not have the necessary credentials.
	 */
	default CommitResult commit(RepositoryLocation location, String content, String message, GitDocumentInfo docInfo) throws NotAuthorizedException, NotFoundException {
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Write several documents to repository and commit changes.
	 * 
	 * @param documents List of documents to commit.
	 * @param repositoryUri The repository uri.
	 * @param branch The branch name.
	 * @param latestCommitSha The SHA of the latest commit.
	 * @param commitMessage The message associated with the commit.
	 * @param forcePush Whether the push is forced.
	 */
	default CommitOperationResult commitDocuments(List<DocumentToCommit> documents, String repositoryUri, String branch, 
			String latestCommitSha, String commitMessage, boolean forcePush) {
		// This declares no checked exceptions, so authorization and not-found failures must be
		// reported through the returned result or unchecked exceptions.
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * Open pull request.
	 * 
	 * @param sourceRepositoryUri The source repository uri.
	 * @param destinationRepositoryUri The destination repository uri.
	 * @param sourceBranch The source branch.
	 * @param destinationBranch The destination branch.
	 * @param pullRequestMessage The pull request message.
	 * @param pullRequestTitle The pull request title.
	 * @return The result of open pull request operation.
	 * @throws NotAuthorizedException
	 */
	default String openPullRequest(String sourceRepositoryUri, String destinationRepositoryUri, String sourceBranch, String destinationBranch, String pullRequestMessage, String pullRequestTitle) 
			throws NotAuthorizedException {
		throw new IllegalStateException("This method is not implemented.");
	}
	
	/**
	 * getContentAtCommitOrContentAtCreation depends on this to find the creation commit when the
	 * requested one is missing.
	 */
	default String getShaOfCommitThatCreatedDocument(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
		throw new IllegalStateException("This method is not implemented.");
	}
}
