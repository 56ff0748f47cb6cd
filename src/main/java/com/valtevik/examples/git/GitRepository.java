package com.valtevik.examples.git;

import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * The local clone of a repository, whose remote is "origin".
 */
public class GitRepository extends Git {

  /**
   * The prefix of the remote branches.
   */
  private static final String ORIGIN_BRANCHES = Constants.R_REMOTES + "origin/";

  /**
   * The provider that keeps the clone.
   */
  private final RepositoryProvider repositoryProvider;

  /**
   * The repository URI.
   */
  private final String repositoryUri;

  /**
   * Sets the credentials for fetching.
   */
  private final CredentialsSetter credentialsSetter;

  /**
   * Constructor.
   * 
   * @param repository The clone.
   * @param repositoryProvider The provider that keeps the clone.
   * @param repositoryUri The repository URI.
   * @param credentialsSetter Sets the credentials for fetching.
   */
  GitRepository(Repository repository, RepositoryProvider repositoryProvider, String repositoryUri,
      CredentialsSetter credentialsSetter) {
    super(repository);
    this.repositoryProvider = repositoryProvider;
    this.repositoryUri = repositoryUri;
    this.credentialsSetter = credentialsSetter;
  }

  /**
   * @return The work tree.
   */
  public File getDirectory() {
    return getRepository().getWorkTree();
  }

  /**
   * @return The name of the current branch.
   * @throws IOException I/O error.
   */
  public String getBranch() throws IOException {
    return getRepository().getBranch();
  }

  /**
   * Drops the local changes of the current branch: it goes back to the remote branch of that name,
   * or to its own last commit where the remote has none.
   * 
   * @param branch The current branch.
   * 
   * @throws GitAPIException Git error.
   * @throws IOException I/O error.
   */
  public void resetRepository(String branch) throws GitAPIException, IOException {
    String remoteBranch = ORIGIN_BRANCHES + branch;
    reset().setMode(ResetType.HARD)
        .setRef(getRepository().exactRef(remoteBranch) != null ? remoteBranch : Constants.HEAD)
        .call();
    clean().setCleanDirectories(true).setForce(true).call();
  }

  /**
   * Creates a local branch on the remote branch of that name, unless it exists.
   * 
   * @param branch The branch name.
   * 
   * @throws RefNotFoundException When the remote has no such branch.
   * @throws GitAPIException Git error.
   * @throws IOException I/O error.
   */
  public void createBranch(String branch) throws GitAPIException, IOException {
    if (getRepository().exactRef(ORIGIN_BRANCHES + branch) == null) {
      throw new RefNotFoundException("No remote branch " + branch);
    }
    if (getRepository().exactRef(Constants.R_HEADS + branch) == null) {
      branchCreate()
          .setName(branch)
          .setStartPoint(ORIGIN_BRANCHES + branch)
          .setUpstreamMode(SetupUpstreamMode.TRACK)
          .call();
    }
  }

  /**
   * @param branch The local branch to check out.
   * @throws GitAPIException Git error.
   */
  public void checkOutBranch(String branch) throws GitAPIException {
    checkout().setName(branch).call();
  }

  /**
   * Pulls the current branch from its remote branch.
   * 
   * @param credentialsSetter Sets the credentials.
   * 
   * @throws NotAuthorizedException When the remote refuses the credentials.
   * @throws GitAPIException Git error.
   */
  public void pullWithAuthCheck(CredentialsSetter credentialsSetter) throws GitAPIException, NotAuthorizedException {
    try {
      credentialsSetter.setCredentials(pull()).call();
    } catch (TransportException e) {
      throw RepositoryProvider.notAuthorizedOr(e);
    }
  }

  /**
   * Drops the local changes so that any branch or commit can be checked out.
   * 
   * @throws GitAPIException Git error.
   */
  public void prepareRepositoryForCheckout() throws GitAPIException {
    reset().setMode(ResetType.HARD).call();
    clean().setCleanDirectories(true).setForce(true).call();
  }

  /**
   * Drops the clone, so that the next use clones the repository again.
   * 
   * @throws IOException When the clone can't be deleted.
   */
  public void dispose() throws IOException {
    repositoryProvider.dispose(repositoryUri);
  }

  /**
   * @param path The path of a file in the repository.
   * @return The SHA of the file's content in the last commit, or null when it has no such file.
   * @throws IOException I/O error.
   */
  public String getShaOfFile(String path) throws IOException {
    ObjectId head = getRepository().resolve(Constants.HEAD);
    if (head == null) {
      return null;
    }
    try (RevWalk walk = new RevWalk(getRepository());
        TreeWalk treeWalk = TreeWalk.forPath(getRepository(), path, walk.parseCommit(head).getTree())) {
      return treeWalk != null ? treeWalk.getObjectId(0).getName() : null;
    }
  }

  /**
   * @param branch The branch name.
   * @return The commit of the remote branch, or of the local branch where the remote has none.
   * @throws IOException I/O error.
   */
  public ObjectId getObjectIdOfBranch(String branch) throws IOException {
    ObjectId remote = getRepository().resolve(ORIGIN_BRANCHES + branch);
    return remote != null ? remote : getRepository().resolve(Constants.R_HEADS + branch);
  }

  /**
   * @param branch The local branch.
   * @return The SHA of its last commit.
   * @throws IOException I/O error.
   */
  public String getBranchSha(String branch) throws IOException {
    return getRepository().resolve(Constants.R_HEADS + branch).getName();
  }

  /**
   * Fetches the remote and returns the SHA of its branch.
   * 
   * @param branch The branch name.
   * @return The SHA of the remote branch's last commit.
   * @throws GitAPIException Git error.
   * @throws IOException I/O error.
   */
  public String getRemoteBranchSha(String branch) throws GitAPIException, IOException {
    credentialsSetter.setCredentials(fetch()).call();
    return getRepository().resolve(ORIGIN_BRANCHES + branch).getName();
  }
}
