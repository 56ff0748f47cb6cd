package com.valtevik.examples.git;

import com.valtevik.examples.common.Functions;
import com.valtevik.examples.common.ThreeWayMerger;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.webauthorgitapi.DocumentToCommit;
import com.valtevik.examples.webauthorgitapi.GitDocumentInfo;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApi;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.CommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.FailCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.MergeCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitoperationresults.OkCommitOperationResult;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResult;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResultFail;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResultMerge;
import com.valtevik.examples.webauthorgitapi.commitresults.CommitResultOK;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;
import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand.ListMode;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.RemoteRemoveCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotAdvertisedException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginResourceBundle;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.merge.MergeConflictResolutionMethods;
import ro.dalvetec.merge.MergeResult;

/**
 * Provides utility methods around the JGit library.
 */
public class GitAccess implements WebAuthorGitApi {

  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GitAccess.class);

  /**
   * Locks for synchronizing git operations.
   */
  private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
  
  /**
   * Responsible for storing git repository instances.
   */
  private RepositoryProvider repositoryProvider;
  
  /**
   * Responsible for merging documents.
   */
  private ThreeWayMerger merger = null;
  
  /**
   * Matches a bitbucket message when permission is missing. 
   */
  private final Pattern bitbucketNoAuthzPattern = Pattern.compile(".*bitbucket.org.*not authorized.*");

  static {
    HttpConnectionFactoryInstaller.install();
  }

  /**
   * Credentials setter.
   */
  private CredentialsSetter credentialsSetter;
  
  /**
   * The name of the origin of repositories.
   */
  private String origin = "origin";

  /**
   * Constructor.
   * 
   * @param repositoryProvider 
   *          Provides {@link GitRepository} instances for repository URIs.
   * @param merger
   *          Responsible for merging documents.
   * @param credentialsSetter
   *          Provides username and password for authentication when accessing remote repositories.
   */
  public GitAccess(
      RepositoryProvider repositoryProvider,
      ThreeWayMerger merger, 
      CredentialsSetter credentialsSetter) {
    this.repositoryProvider = repositoryProvider;
    this.merger = merger;
    this.credentialsSetter = credentialsSetter;
  }

  /**
   * @return the names of the branches on the remote, sorted alphabetically.
   * 
   * @throws GitAPIException                       Git error.
   * @throws NotAuthorizedException              When not authorized.
   */
  public List<String> listBranches(String repositoryUri) throws GitAPIException, NotAuthorizedException {
    validateCredentialsSetter(credentialsSetter, "Not authenticated in listBranches (credentialsSetter is null)");
    
    try {
      Collection<Ref> lsResult = credentialsSetter.setCredentials(Git.lsRemoteRepository())
        .setRemote(repositoryUri)
        .setTags(false)
        .setHeads(true)
        .call();
      
      ArrayList<String> branchesList = new ArrayList<>(lsResult.size());
      for (Ref ref : lsResult) {
        String longName = ref.getName();
        // Remove "refs/heads/"
        branchesList.add(longName.substring(11));
      }
      Collections.sort(branchesList);
      return branchesList;
    } catch (TransportException e) {
      if (e.getMessage().contains("git-upload-pack not found")) {
        log.debug("Not authorized in listBranches", e);
        throw new NotAuthorizedException(e);
      } else {
        log.debug("Transport exception in listBranches", e);
        throw e;
      }
    }
  }

  /**
   * Branch removal, used only for testing.
   * 
   * @param repositoryUri 
   * @param branch
   * @throws NotAuthorizedException
   * @throws IOException
   * @throws GitAPIException
   * @throws URISyntaxException
   */
  void removeBranchUnsecureForTestsOnly(String repositoryUri, String branch) throws NotAuthorizedException, IOException, GitAPIException, URISyntaxException {
    validateCredentialsSetter(credentialsSetter, "Not authenticated in createNewBranch (credentialsSetter is null)");
    
    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {
        GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          // Checkout the first branch in order.
          List<Ref> branchesList = git.branchList().setListMode(ListMode.REMOTE).call();

          // Checkout an existing branch other than the one to remove.
          if (branchesList.size() <= 1) {
            log.warn("Cannot remove branch because there is no other branch on "
                + "which to switch the repository after removal.");
            return null;
          }

          String existingBranch = extractBranchNameFromRef(branchesList.get(0));
          if (existingBranch.equals(branch)) {
            existingBranch = extractBranchNameFromRef(branchesList.get(1));
          }
          git.checkout()
              .setCreateBranch(true)
              .setName(existingBranch)
              .setStartPoint(origin + "/" + existingBranch)
              .call();

          DeleteBranchCommand branchDelete = git.branchDelete();
          branchDelete.setBranchNames(new String[] { branch });
          branchDelete.setForce(true);
          branchDelete.call();

          PushCommand push = credentialsSetter.setCredentials(git.push());
          push.setRemote(origin);
          push.setRefSpecs(
              new RefSpec()
              .setSource(null)
              .setDestination("refs/heads/" + branch));
          push.call();
          return null;
        });
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        if (ex instanceof NotAuthorizedException) {
          throw (NotAuthorizedException) ex;
        } else if (ex instanceof TransportException) {
          throw (TransportException) ex;
        } else if (ex instanceof IOException) {
          throw (IOException)ex;
        } else if (ex instanceof GitAPIException) {
          throw (GitAPIException)ex;
        } else if (ex instanceof URISyntaxException) {
          throw (URISyntaxException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
  }

  @Override
  public void createBranch(String repositoryUri, String newBranch, String sourceRepositoryUri, String sourceBranch)
      throws NotAuthorizedException {
    validateCredentialsSetter(credentialsSetter, "Not authenticated in createNewBranch (credentialsSetter is null)");
    
    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      String repo = repositoryUri.endsWith(".git") ? repositoryUri : repositoryUri + ".git";
      String source = sourceRepositoryUri.endsWith(".git") ? sourceRepositoryUri : sourceRepositoryUri + ".git";
      
      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {
        GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          if (repo.equals(source)) {
            prepareRepositoryForWrite(git, sourceBranch, newBranch);
          } else {
            String sourceRepoUri = sourceRepositoryUri;
            if (! sourceRepoUri.endsWith(".git")) {
              sourceRepoUri = sourceRepoUri + ".git";
            }
            
            createNewBranchFromRemote(git, newBranch, sourceRepoUri, sourceBranch);
          }
          return newBranch;
        });
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        if (ex instanceof NotAuthorizedException) {
          throw (NotAuthorizedException) ex;
        } else {
          throw new UnexpectedException(ex.getMessage(), ex);
        }
      } catch (IOException | GitAPIException | URISyntaxException e) {
        throw new UnexpectedException(e.getMessage(), e);
      }
    }
  }

  private void createNewBranchFromRemote(GitRepository git, String newBranch, String sourceRepositoryUri,
      String sourceBranch) throws URISyntaxException, GitAPIException, IOException, NotAuthorizedException {
    URIish uri = new URIish(URLUtil.clearUserInfo(sourceRepositoryUri).toExternalForm());
    
    String sourceRemote = "source";
    try {
      // Add remote.
      RemoteAddCommand remoteAdd = git.remoteAdd();
      remoteAdd.setUri(uri);
      remoteAdd.setName(sourceRemote);
      remoteAdd.call();

      try {
        // Fetch remote.
        FetchCommand fetch = git.fetch();
        fetch.setRefSpecs(new RefSpec("+refs/heads/" + sourceBranch + ":refs/remotes/" + sourceRemote + "/" + sourceBranch));
        fetch.setRemote(sourceRemote);
        fetch = credentialsSetter.setCredentials(fetch);
        fetch.call();
        git.prepareRepositoryForCheckout();

        // Checkout branch.
        CheckoutCommand checkout = git.checkout();
        checkout.setUpstreamMode(SetupUpstreamMode.TRACK);
        checkout.setStartPoint(sourceRemote + "/" + sourceBranch);
        checkout.setCreateBranch(true);
        checkout.setName(newBranch);
        checkout.setForced(true);
        checkout.call();

        PushCommand push = credentialsSetter.setCredentials(git.push());
        push.setRemote(origin);
        push.call();

      } catch (GitAPIException e) {
        // Checkout a remote branch in order to delete the branch we created.
        try {
          List<Ref> branchesList = git.branchList().setListMode(ListMode.REMOTE).call();

          // Checkout an existing branch.
          if (branchesList.isEmpty()) {
            log.debug("Something went wrong, cleaning up repository for recloning.");
            git.dispose();
            throw e;
          }
          String currentBranch = extractBranchNameFromRef(branchesList.get(0));
          if (newBranch.equals(currentBranch)) {
            currentBranch = extractBranchNameFromRef(branchesList.get(1));
          }
          try {
            git.checkout()
                .setCreateBranch(true)
                .setName(currentBranch)
                .setStartPoint(origin + "/" + currentBranch)
                .call();
          } catch (RefAlreadyExistsException ex) {
            git.checkout()
                .setName(currentBranch)
                .setStartPoint(origin + "/" + currentBranch)
                .call();
          }
        } catch (GitAPIException ex) {
          log.error(ex.getMessage(), ex);
        } finally {
          DeleteBranchCommand branchDelete = git.branchDelete();
          branchDelete.setBranchNames(new String[] { newBranch });
          branchDelete.setForce(true);
          branchDelete.call();
        }
        throw e;
      }
    } finally {
      RemoteRemoveCommand remoteRemove = git.remoteRemove();
      remoteRemove.setRemoteName(sourceRemote);
      remoteRemove.call();
    }
  }

  /**
   * Writes the received context to a specific file.
   * 
   * @param fileRepoLocation
   *          Location of the file in the repo.
   * @param sourceBranch 
   *          The branch from which to create a new branch using {@code fileRepoLocation.getBranch()} as name.
   * @param fileContents
   *          The contents of the file to be written.
   * @param commitMessage
   *          The user commit message.
   * 
   * @return Information about the result of the write operation. 
   */
  public CommitResult writeFile(
      RepositoryLocation fileRepoLocation,
      String sourceBranch,
      byte[] fileContents,
      String commitMessage) 
          throws URISyntaxException, IOException, GitAPIException, NotAuthorizedException {
    validateCredentialsSetter(
        credentialsSetter,
        "Not authenticated in writeFile (credentialsSetter is null)");
    
    String repoUri = fileRepoLocation.getRepositoryUri();
    
    Object lock = getLock(repoUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repoUri, credentialsSetter)) {
        return GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          prepareRepositoryForWrite(git, sourceBranch, fileRepoLocation.getBranch());

          String filePath = fileRepoLocation.getPath();
          File repoRootDir = git.getDirectory();
          File latestContentFile = Functions.canonicalFileInRepo(repoRootDir, filePath);
          Files.write(latestContentFile.toPath(), fileContents);
          git.add().addFilepattern(filePath).call();

          String committerName = credentialsSetter.getUserName();
          if (committerName == null) {
            committerName = "oXygen Web Author";
          }
          String committerEmail = credentialsSetter.getEmail();
          if (committerEmail == null) {
            committerEmail = "";
          }

          RevCommit commit = git
              .commit()
              .setCommitter(committerName, committerEmail)
              // Sets the author to the name of the user which pushed the change.
              .setAuthor(committerName, committerEmail)
              .setMessage(commitMessage).call();

          Iterable<PushResult> results = credentialsSetter.setCredentials(git.push()).call();
          PushResult result = results.iterator().next();
          RemoteRefUpdate refUpdate = result.getRemoteUpdates().iterator().next();

          if (refUpdate.getStatus() == RemoteRefUpdate.Status.OK) {
            String shaOfFile = git.getShaOfFile(filePath);
            if (shaOfFile == null) {
              return new CommitResultFail("Push succeeded but failed to retrieve file sha.");
            }
            return new CommitResultOK(commit.getName(), shaOfFile);
          } else {
            return new CommitResultFail(refUpdate.getMessage());
          }
        });
      } catch (PrivilegedActionException e) {
        throwWrappedException(e);
        return null;
      }
    }
  }
  
  /**
   * Validates the existence of the credential setter.
   * 
   * @param credentialsSetter Credentials setter.
   * @param debugMessage Debug message to log.
   * 
   * @throws NotAuthorizedException 
   */
  private void validateCredentialsSetter(CredentialsSetter credentialsSetter, String debugMessage)
      throws NotAuthorizedException {
    if (credentialsSetter == null) {
      log.debug(debugMessage);
      PluginResourceBundle rb = ((WebappPluginWorkspace)PluginWorkspaceProvider
          .getPluginWorkspace()).getResourceBundle();
      throw new NotAuthorizedException(rb.getMessage("Not_authenticated"));      
    }
  }
  
  /**
   * Writes the received context to a specific file and commits the change.
   * 
   * @param fileRepoLocation
   *          Location of the file in the repo.
   * @param sourceBranch 
   *          The branch from which to create a new branch using {@code fileRepoLocation.getBranch()} as name.  
   * @param newFileContent
   *          The contents of the file to be written.
   * @param commitMessage
   *          The user commit message.
   * @param committer
   *          The name of the committer.
   * @param initialSha
   *          The sha of the file that was initially read.
   * @param initialContent
   *          The content of the file that was initially read.
   * 
   * @return Information about the result of the write operation. 
   */
  public CommitResult commitFile(
      RepositoryLocation fileRepoLocation,
      String sourceBranch,
      String newFileContent, 
      String commitMessage,
      String committer,
      String email,
      String initialSha,
      String initialContent)
          throws URISyntaxException, IOException, GitAPIException, NotAuthorizedException {
    validateCredentialsSetter(
        credentialsSetter,
        "Not authenticated in commitFile (credentialsSetter is null)");
    
    String repoUri = fileRepoLocation.getRepositoryUri();
    Object lock = getLock(repoUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repoUri, credentialsSetter)) {
        return GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          prepareRepositoryForWrite(git, sourceBranch, fileRepoLocation.getBranch());

          String filePath = fileRepoLocation.getPath();
          File repoRootDir = git.getDirectory();
          File latestContentFile = Functions.canonicalFileInRepo(repoRootDir, filePath);
          if (latestContentFile.exists()) {
            // File exists in repo, revision control needed
            String latestSha = git.getShaOfFile(filePath);
            if (!initialSha.equals(latestSha)) {
              // The sha is different from the one we loaded this file with. We have to merge.
              String latestContent = FileUtils.readFileToString(latestContentFile, StandardCharsets.UTF_8);
              MergeResult mergeResult = merge(initialContent, newFileContent, latestContent);
              if (mergeResult.mergingOccurred()) {
                return new CommitResultMerge(mergeResult, latestSha);
              }
            }
          }

          FileUtils.writeStringToFile(latestContentFile, newFileContent, StandardCharsets.UTF_8);
          git.add().addFilepattern(filePath).call();

          String committerName = committer;
          if (committerName == null) {
            committerName = "oXygen Web Author";
          }
          String committerEmail = email;
          if (committerEmail == null) {
            committerEmail = "";
          }

          RevCommit commit = git
              .commit()
              .setCommitter(committerName, committerEmail)
              // Sets the author to the name of the user which pushed the change.
              .setAuthor(committerName, committerEmail)
              .setMessage(commitMessage).call();
          
          try {
            Iterable<PushResult> results = credentialsSetter.setCredentials(git.push()).call();
            PushResult result = results.iterator().next();
            RemoteRefUpdate refUpdate = result.getRemoteUpdates().iterator().next();

            if (refUpdate.getStatus() == RemoteRefUpdate.Status.OK) {
              String shaOfFile = git.getShaOfFile(filePath);
              return new CommitResultOK(commit.getName(), shaOfFile);
            } else {
              if ("permission denied".equals(refUpdate.getMessage())) {
                PluginResourceBundle rb = 
                    ((WebappPluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace()).getResourceBundle();
                throw new NotAuthorizedException(rb.getMessage("No_commit_access"));
              }
              return new CommitResultFail(refUpdate.getMessage());
            }
          } catch (TransportException e) {
            String message = e.getMessage();
            if (message.contains(ATOMIC_PUSH_NOT_SUPPORTED)) {
              throw new NotAuthorizedException(ATOMIC_PUSH_NOT_SUPPORTED);
            }
            log.debug("TransportException in commitFile", e);
            PluginResourceBundle rb = 
                ((WebappPluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace()).getResourceBundle();
            throw new NotAuthorizedException(rb.getMessage("No_commit_access"));
          }
        });
      } catch (PrivilegedActionException e) {
        throwWrappedException(e);
        return null;
      }
    }
  }
  
  /**
   * Message of the push error reported when atomic push is not supported.
   */
  private static final String ATOMIC_PUSH_NOT_SUPPORTED = "Atomic push not supported.";

  @Override
  public CommitOperationResult commitDocuments(
      List<DocumentToCommit> documents,
      String repositoryUri, 
      String branch,
      String latestCommitSha, 
      String commitMessage,
      boolean forcePush) {
    
    try {
      validateCredentialsSetter(
          credentialsSetter,
          "Not authenticated in commitDocuments (credentialsSetter is null)");
    } catch (NotAuthorizedException e) {
      return new FailCommitOperationResult(
          Functions.getExceptionStatus(e),
          e.getMessage());
    }
    
    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {
        return GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          prepareRepositoryForWrite(git, null, branch);

          String branchSha = git.getBranchSha(branch);

          if (!latestCommitSha.equals(branchSha) && !forcePush) {
            return new MergeCommitOperationResult(false, branchSha, null);
          }

          writeContentToDocuments(git, documents);
          addDocuments(git, documents);

          NameAndEmail committerNameAndEmail = new NameAndEmail(
              credentialsSetter.getUserName(), 
              credentialsSetter.getEmail());
          
          RevCommit commit = git
              .commit()
              .setCommitter(committerNameAndEmail.getName(), committerNameAndEmail.getEmail())
              // Sets the author to the name of the user who pushed the change.
              .setAuthor(committerNameAndEmail.getName(), committerNameAndEmail.getEmail())
              .setMessage(commitMessage)
              .call();

          try {
            Iterable<PushResult> results = credentialsSetter.setCredentials(git.push())
                .setForce(forcePush).call();
            
            PushResult result = results.iterator().next();
            RemoteRefUpdate refUpdate = result.getRemoteUpdates().iterator().next();

            if (refUpdate.getStatus() == RemoteRefUpdate.Status.OK) {
              return new OkCommitOperationResult(commit.getName(), documents);
            } else {
              if (refUpdate.getStatus() == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD) {
                String latestBranchSha = git.getRemoteBranchSha(branch);
                return new MergeCommitOperationResult(false, latestBranchSha, null);
              }
              return new FailCommitOperationResult(
                  HttpURLConnection.HTTP_INTERNAL_ERROR,
                  refUpdate.getMessage());
            }
          } catch (TransportException e) {
            log.error(e.getMessage(), e);
            String message = e.getMessage();
            if (message.contains(ATOMIC_PUSH_NOT_SUPPORTED)) {
              NotAuthorizedException atomicPushEx = new NotAuthorizedException(ATOMIC_PUSH_NOT_SUPPORTED);
              return new FailCommitOperationResult(Functions.getExceptionStatus(atomicPushEx), atomicPushEx.getMessage());
            }
            PluginResourceBundle rb = ((WebappPluginWorkspace) PluginWorkspaceProvider
                .getPluginWorkspace())
                .getResourceBundle();
            NotAuthorizedException notAuthEx = new NotAuthorizedException(rb.getMessage("No_commit_access"));
            return new FailCommitOperationResult(Functions.getExceptionStatus(notAuthEx), notAuthEx.getMessage());
          }
        });
      } catch (NotAuthorizedException | URISyntaxException | GitAPIException | IOException e) {
        log.error(e.getMessage(), e);
        return new FailCommitOperationResult(
            Functions.getExceptionStatus(e),
            e.getMessage());
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        log.error(ex.getMessage(), ex);
        return new FailCommitOperationResult(
            Functions.getExceptionStatus(ex),
            ex.getMessage());
      }
    }
  }

  /**
   * Writes the latest content of every document.
   * 
   * @param git      Git instance.
   * @param documents List of documents that are to be written.
   * 
   * @throws IOException If an error occurs when writing the content.
   */
  private void writeContentToDocuments(GitRepository git, List<DocumentToCommit> documents) throws IOException {
    File repoRootDir = git.getDirectory();
    for (DocumentToCommit document : documents) {
      File file = Functions.canonicalFileInRepo(repoRootDir, document.getLocation().getPath());
      FileUtils.writeByteArrayToFile(file, document.getContentToCommit());
    }
  }
  
  /**
   * Adds a list of documents to commit.
   * 
   * @param git      Git instance.
   * @param documents List of documents that are to be written.
   * 
   * @throws GitAPIException If an error occurs when adding the documents the commit.
   */
  private void addDocuments(GitRepository git, List<DocumentToCommit> documents) throws GitAPIException {
    AddCommand addCommand = git.add();
    
    for (DocumentToCommit document : documents) {
      addCommand.addFilepattern(document.getLocation().getPath());
    }
    
    addCommand.call();
  }
  
  /**
   * Throws the specific wrapper exception.
   * @param e {@link PrivilegedActionException} wrapper.
   * @throws NotAuthorizedException
   * @throws GitAPIException
   * @throws TransportException
   * @throws IOException
   * @throws URISyntaxException
   */
  private void throwWrappedException(PrivilegedActionException e)
      throws NotAuthorizedException, GitAPIException, TransportException, IOException, URISyntaxException {
    Exception ex = e.getException();
    if (ex instanceof NotAuthorizedException) {
      throw (NotAuthorizedException) ex;
    } else if (ex instanceof TransportException) {
      throw (TransportException) ex;
    } else if (ex instanceof GitAPIException) {
      throw (GitAPIException) ex;
    } else if (ex instanceof IOException) {
      throw (IOException)ex;
    } else if (ex instanceof URISyntaxException) {
      throw (URISyntaxException)ex;
    } else {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Merges the changes from the ancestor into the current content.
   * 
   * @param ancestor The ancestor which contains the initial content.
   * @param current The current content.
   * @param other Other branch commit.
   *
   * @return the result of merging the ancestor, current and other content.
   */
  private MergeResult merge(String ancestor, String current, String other) {
    return merger.merge(
        ancestor,
        current,
        other,
        MergeConflictResolutionMethods.USE_LEFT);
  }

  /**
   * Sets up the repository for writing.
   * 
   * @param git
   *          The git directory.
   * @param sourceBranch 
   *          The branch from which to create a new branch using {@code fileRepoLocation.getBranch()} as name.
   * @param destinationBranch 
   *          The name of the branch to be switched on.
   * 
   * @throws IOException
   * @throws GitAPIException
   * @throws NotAuthorizedException 
   */
  void prepareRepositoryForWrite(GitRepository git, String sourceBranch, String destinationBranch) throws IOException, GitAPIException, NotAuthorizedException {
    String currentBranch = git.getBranch();
    git.resetRepository(currentBranch);

    // Checkout the expected branch in the remote repo.
    try {
      git.createBranch(destinationBranch);
      
      // Checkout the desired branch
      git.checkOutBranch(destinationBranch);
      git.pullWithAuthCheck(credentialsSetter);
    } catch (RefNotFoundException e) {
      // Create the branch.
      
      if (sourceBranch == null || sourceBranch.equals(destinationBranch)) {
        log.debug(e.getMessage(), e);
        throw e;
      }
      
      prepareRepositoryForWriteFallback(git, sourceBranch, destinationBranch, currentBranch);
    }
  }

  /**
   * Creates the destination branch from the source branch and pushes it. If pushing is not permitted, 
   * switches back to the initial branch and removes the created one.
   * 
   * @param git               The git directory.
   * @param sourceBranch      The name of the branch in the remote repository from which we want to create a branch in the new remote.
   * @param destinationBranch The destination branch to which we want to write.
   * @param initialBranch     The branch on which we were on before the operation.
   * 
   * @throws GitAPIException
   * @throws NotAuthorizedException
   * @throws IOException
   */
  private void prepareRepositoryForWriteFallback(GitRepository git, String sourceBranch, String destinationBranch,
      String initialBranch)
      throws GitAPIException, NotAuthorizedException, IOException {
    // Create a new branch from the source remote branch.
    git
        .checkout()
        .setCreateBranch(true)
        .setName(destinationBranch)
        .setStartPoint(origin + "/" + sourceBranch)
        .call();

    try {
      PushCommand push = credentialsSetter.setCredentials(git.push());
      push.call();
    } catch (TransportException ex) {
      String errMessage = ex.getMessage();
      // Check if there is no permission to send branches.
      if (errMessage.contains("git-receive-pack not permitted")
          || bitbucketNoAuthzPattern.matcher(errMessage).find()) {
        try {
          git.checkout().setName(initialBranch).setStartPoint(origin + "/" + initialBranch).call();
        } catch (RefNotFoundException ex2) {
          // The initial branch could not be checked out, switch on the first remote branch instead.
          List<Ref> branchesList = git.branchList().setListMode(ListMode.REMOTE).call();
          if (branchesList.isEmpty()) {
            log.debug("Something went wrong, cleaning up repository for recloning.", ex2);
            git.dispose();
            throw ex2;
          }
          
          initialBranch = extractBranchNameFromRef(branchesList.get(0));
          
          // The branch to switch on.
          git.checkout()
              .setCreateBranch(true)
              .setName(initialBranch)
              .setStartPoint(origin + "/" + initialBranch)
              .call();
        }

        git.branchDelete().setBranchNames(new String[] { destinationBranch }).setForce(true).call();
        git.resetRepository(initialBranch);
        
        // User doesn't have write permission
        log.debug("Not authorized in prepareRepositoryForWrite");
        PluginResourceBundle rb = ((WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace())
            .getResourceBundle();
        throw new NotAuthorizedException(rb.getMessage("No_commit_access"));
      } else {
        log.debug(ex.getMessage(), ex);
        throw ex;
      }
    }
  }

  /**
   * Sets up the repository for reading.
   * 
   * @param git
   *          The git directory.
   * @param destinationBranch 
   *          The name of the branch which must be up to date.
   * 
   * @throws IOException
   * @throws GitAPIException
   * @throws NotAuthorizedException 
   */
  void prepareRepositoryForRead(GitRepository git, String destinationBranch) throws IOException, GitAPIException, NotAuthorizedException {
    if (log.isDebugEnabled()) {
      log.debug("Getting repo up to date: " + git.getDirectory().getParentFile());
    }
    String currentBranch = git.getBranch();
    git.resetRepository(currentBranch);
    log.debug("Reset repo done");

    // Checkout the expected branch in the local repo.
    try {
      git.createBranch(destinationBranch);
      // Checkout the desired branch
      git.checkOutBranch(destinationBranch);
      log.debug("Checkout finished");
      // Update the local branch to match it's remote tracking branch.
      try {
        git.pullWithAuthCheck(credentialsSetter);
      } catch (RefNotAdvertisedException e) {
        // Ignore if the remote doesn't have this branch.
      }
    } catch (RefNotFoundException e) {
      // Prepare repo for checkout.
      git.prepareRepositoryForCheckout();
      // Create the branch starting from the given name (for example a commit sha).
      git
        .checkout()
        .setCreateBranch(true)
        .setForced(true)
        .setName(destinationBranch)
        .setStartPoint(destinationBranch)
        .call();
    } finally {
      log.debug("Repo update finished");
    }
  }

  @Override
  public GitDocumentInfo getDocument(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    if (location.getPath().isEmpty()) {
      throw new IllegalArgumentException("The file path should not be empty.");
    }
    validateCredentialsSetter(credentialsSetter, "Not authenticated in getDocument (credentialsProvider is null)");

    String repositoryUri = location.getRepositoryUri();
    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      String branchName = location.getBranch();
      String filePath = location.getPath();

      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {
        return GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          prepareRepositoryForRead(git, branchName);

          Iterable<RevCommit> commits = git.log().setMaxCount(1).call();
          RevCommit commit = commits.iterator().next();
          // Get the commit sha.
          String commitSha = commit.getName();
          // Get the file sha.
          String fileSha = git.getShaOfFile(filePath);
          if (fileSha == null) {
            throw new FileNotFoundException();
          }

          // Get the file content.
          File directory = git.getDirectory();
          File fileToRead = Functions.canonicalFileInRepo(directory, filePath);
          String fileContent = FileUtils.readFileToString(fileToRead, StandardCharsets.UTF_8);

          return new GitDocumentInfo(fileContent, fileSha, commitSha);
        });
      } catch (FileNotFoundException e) {
        log.debug("Get document file not found");
        throw new NotFoundException(location);
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        if (ex instanceof NotAuthorizedException) {
          throw (NotAuthorizedException) ex;
        } else if (ex instanceof FileNotFoundException) {
          throw new NotFoundException(location);
        } else {
          throw new UnexpectedException(ex.getMessage(), ex);
        }
      } catch (URISyntaxException | GitAPIException | IOException e) {
        throw new UnexpectedException(e.getMessage(), e);
      }
    }
  }

  @Override
  public InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    if (location.getPath().isEmpty()) {
      throw new IllegalArgumentException("The file path should not be empty.");
    }
    validateCredentialsSetter(credentialsSetter, "Not authenticated in getFileContents (credentialsProvider is null)");
    String repositoryUri = location.getRepositoryUri();
    String branchName = location.getBranch();
    String filePath = location.getPath();
    if (log.isDebugEnabled()) {
      log.debug("Reading file: " + filePath + " from repo " + repositoryUri + " branch " + branchName);
    }

    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {

        return GitPrivilegedCode.privileged(git.getDirectory(), () -> {
              prepareRepositoryForRead(git, branchName);
              File directory = git.getDirectory();
              File fileToRead = Functions.canonicalFileInRepo(directory, filePath);
              return new FileInputStream(fileToRead);
            });
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        if (ex instanceof NotAuthorizedException) {
          throw (NotAuthorizedException) ex;
        } else if (ex instanceof FileNotFoundException || ex instanceof RefNotFoundException
            || ex.getCause() instanceof MissingObjectException) {
          // A missing file, branch or commit.
          throw new NotFoundException(location);
        } else {
          throw new RuntimeException(ex.getMessage(), ex);
        }
      } catch (FileNotFoundException e) {
        throw new NotFoundException(location);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }

  @Override
  public String getContentAtCommit(RepositoryLocation location, String commitSha, String encoding)
      throws NotAuthorizedException, NotFoundException {
    RepositoryLocation updatedLocation = new RepositoryLocation(location.getRepositoryUri(), commitSha, location.getPath());
    String content;
    try (InputStream contentInputStream = read(updatedLocation)) {
      content = GitUtil.inputStreamToString(contentInputStream, encoding);
    } catch (IOException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
    
    // Delete the local commit branch.
    deleteLocalBranch(location.getRepositoryUri(), commitSha, location.getBranch());
    
    return content;
  }
  
  @Override
  public String getShaOfCommitThatCreatedDocument(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    validateCredentialsSetter(credentialsSetter, "Not authenticated in getShaOfCommitThatCreatedDocument (credentialsProvider is null)");
    
    Object lock = getLock(location.getRepositoryUri());
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(location.getRepositoryUri(), credentialsSetter)) {
        ObjectId branchObjectId = git.getObjectIdOfBranch(location.getBranch());
        Iterable<RevCommit> commits = git.log().add(branchObjectId).addPath(location.getPath()).call();
        
        Iterator<RevCommit> commitsIterator = commits.iterator();
        if (!commitsIterator.hasNext()) {
          throw new NotFoundException(location);
        }
        
        RevCommit firstCommit = commitsIterator.next();
        while (commitsIterator.hasNext()) {
          firstCommit = commitsIterator.next();
        }
        
        return firstCommit.getName();
      } catch (IOException | GitAPIException | URISyntaxException e) {
        throw new UnexpectedException(e.getMessage(), e);
      }
    }
  }

  /**
   * Deletes a local branch. If a branch with the same name is also present on the 
   * remote, it remains untouched.
   * 
   * @param repositoryUri        The uri of the repository from which to remove the branch.
   * @param branchToDelete    The name of the branch to delete.
   * @param branchToSwitchOn  The branch to switch on.
   * 
   * @throws NotAuthorizedException
   */
  private void deleteLocalBranch(String repositoryUri, String branchToDelete, String branchToSwitchOn)
      throws NotAuthorizedException {
    Object lock = getLock(repositoryUri);
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(repositoryUri, credentialsSetter)) {
        GitPrivilegedCode.privileged(git.getDirectory(), () -> {
          git.checkOutBranch(branchToSwitchOn);

          DeleteBranchCommand branchDelete = git.branchDelete();
          branchDelete.setBranchNames(new String[] { branchToDelete });
          branchDelete.setForce(true);
          branchDelete.call();
          return null;
        });
      } catch (PrivilegedActionException e) {
        Exception ex = e.getException();
        if (ex instanceof NotAuthorizedException) {
          throw (NotAuthorizedException) ex;
        } else {
          throw new UnexpectedException(ex.getMessage(), ex);
        }
      } catch (IOException | GitAPIException | URISyntaxException e) {
        throw new UnexpectedException(e.getMessage(), e);
      }
    }
  }

  /**
   * Obtain the SHA of the file content as if it would be a version on github.
   *
   * @param fileContent
   *          The file content for which to obtain the SHA
   * @return The sha.
   */
  String toGithubSha1(String fileContent) {
    MessageDigest digest = null;

    try {
      digest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      // should not happen.
      throw new RuntimeException(e);
    }
    // The blob header holds the content length in bytes.
    byte[] contentBytes = fileContent.getBytes(StandardCharsets.UTF_8);
    String preamble = "blob " + contentBytes.length + "\u0000";
    digest.update(preamble.getBytes(StandardCharsets.UTF_8));
    digest.update(contentBytes);
    return new String(Hex.encodeHex(digest.digest(), true));
  }

  /**
   * Returns the list of files in the given folder.
   * 
   * @param location 
   *          The location of the folder for which to obtain the files list.
   * @return The list of files in the given folder.
   * 
   * @throws IOException                       I/O error.
   * @throws GitAPIException                       Git error.
   * @throws URISyntaxException               Bad URI.
   * @throws NotAuthorizedException             Not authorized.
   */
  public File[] listFiles(RepositoryLocation location) throws IOException, GitAPIException, URISyntaxException,
      NotAuthorizedException {

    validateCredentialsSetter(credentialsSetter, "Not authenticated in listFiles (credentialsProvider is null)");

    Object lock = getLock(location.getRepositoryUri());
    synchronized (lock) {
      try (GitRepository git = repositoryProvider.getRepository(location.getRepositoryUri(), credentialsSetter)) {
        return GitPrivilegedCode.privileged(git.getDirectory(),
            () -> {
              prepareRepositoryForRead(git, location.getBranch());

              File rootDir = git.getDirectory();
              File folderToListFileFor = Functions.canonicalFileInRepo(rootDir, location.getPath());

              File[] filesList = null;
              if (folderToListFileFor.isDirectory()) {
                filesList = folderToListFileFor.listFiles();
              }
              return filesList != null ? filesList : new File[0];
            });
      } catch (PrivilegedActionException e) {
        throwWrappedException(e);
        return new File[0];
      }
    }
  }

  /**
   * Create a short branch name from a branch {@link Ref}. Strip remote reference
   * prefix
   * 
   * @param ref
   *          Ref for branch
   * @return The name after removing "refs/remotes/origin/".
   */
  private String extractBranchNameFromRef(Ref ref) {
    String name = ref.getName();
    // Remove "refs/remotes/origin/".
    return name.substring(20);
  }

  /**
   * Get the key for synchronization. The returned key is "git" followed by the
   * repository URI starting from its first ":", with the ".git" extension appended if missing.
   * @param key Repository URI.
   * 
   * @return A key that can be used for synchronization as a monitor object.
   */
  private Object getLock(String key) {
    key = "git" + key.substring(key.indexOf(':')) + (!key.endsWith(".git") ? ".git" : "");
    return locks.computeIfAbsent(key, k -> new Object());
  }
}
