package com.valtevik.examples.git;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;

/**
 * Keeps one local clone per repository URI, in a folder of the system's temporary directory. A
 * repository is cloned on first use and fetched on every later one.
 */
public class RepositoryProvider {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(RepositoryProvider.class);

  /**
   * The clones, by repository URI.
   */
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  /**
   * The folder of the clones, made on first use.
   */
  private File clonesDir;

  /**
   * Returns the local clone of a repository, up to date with its remote.
   * 
   * @param repositoryUri The repository URI.
   * @param credentialsSetter Sets the credentials on clone and fetch.
   * 
   * @return The clone. Closing it leaves the clone in place.
   * 
   * @throws IOException I/O error.
   * @throws GitAPIException Git error, such as a refused clone or fetch.
   * @throws URISyntaxException When the URI is not a repository URI.
   * @throws NotAuthorizedException When the remote refuses the credentials.
   */
  public GitRepository getRepository(String repositoryUri, CredentialsSetter credentialsSetter)
      throws IOException, GitAPIException, URISyntaxException, NotAuthorizedException {
    // Refuses a text that is no repository URI.
    new URIish(repositoryUri);
    Repository repository = repositories.get(repositoryUri);
    try {
      if (repository == null) {
        repository = cloneRepository(repositoryUri, credentialsSetter);
      } else {
        try (Git git = new Git(repository)) {
          credentialsSetter.setCredentials(git.fetch()).setRemoveDeletedRefs(true).call();
        }
      }
    } catch (TransportException e) {
      throw notAuthorizedOr(e);
    }
    return new GitRepository(repository, this, repositoryUri, credentialsSetter);
  }

  /**
   * Clones a repository in a new folder.
   * 
   * @param repositoryUri The repository URI.
   * @param credentialsSetter Sets the credentials.
   * @return The clone.
   * @throws IOException I/O error.
   * @throws GitAPIException Git error.
   */
  private Repository cloneRepository(String repositoryUri, CredentialsSetter credentialsSetter)
      throws IOException, GitAPIException {
    File directory = Files.createTempDirectory(getClonesDir().toPath(), "repo").toFile();
    log.debug("Cloning {} in {}", repositoryUri, directory);
    try {
      Repository repository = credentialsSetter.setCredentials(Git.cloneRepository())
          .setURI(repositoryUri)
          .setDirectory(directory)
          .call()
          .getRepository();
      repositories.put(repositoryUri, repository);
      return repository;
    } catch (GitAPIException e) {
      FileUtils.deleteDirectory(directory);
      throw e;
    }
  }

  /**
   * @param e A transport failure.
   * @return A NotAuthorizedException where the remote refused the credentials.
   * @throws TransportException The failure itself otherwise.
   */
  static NotAuthorizedException notAuthorizedOr(TransportException e) throws TransportException {
    String message = String.valueOf(e.getMessage());
    if (message.contains("not authorized") || message.contains("Authentication is required")) {
      return new NotAuthorizedException(e);
    }
    throw e;
  }

  /**
   * Drops the clone of a repository, so that the next use clones it again.
   * 
   * @param repositoryUri The repository URI.
   * 
   * @throws IOException When the clone can't be deleted.
   */
  void dispose(String repositoryUri) throws IOException {
    Repository repository = repositories.remove(repositoryUri);
    if (repository != null) {
      repository.close();
      FileUtils.deleteDirectory(repository.getWorkTree());
    }
  }

  /**
   * @return The folder of the clones.
   * @throws IOException When it can't be made.
   */
  private synchronized File getClonesDir() throws IOException {
    if (clonesDir == null) {
      clonesDir = Files.createTempDirectory("git-clones").toFile();
    }
    return clonesDir;
  }
}
