package com.valtevik.examples.github.hybrid;

import com.valtevik.examples.git.CredentialsSetter;
import com.valtevik.examples.github.GithubUrlStreamHandler;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;

import java.net.URL;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.EditingSessionOpenVetoException;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappEditingSessionLifecycleListener;

/**
 * Cache for InMemoryRepository instances that lives for the duration of the webapp editing session.
 * 
 * Prepares the In Memory Git Repository when a document is about to be loaded.
 *
 */
public class InMemoryRepositoryCache extends WebappEditingSessionLifecycleListener {
  
  private static final Logger log = LoggerFactory.getLogger(InMemoryRepositoryCache.class);
  
  
  /**
   * Thread marker. The flag is set to the current editingSessionId if we are on the thread that
   * is loading the document, null otherwise.
   */
  private static final ThreadLocal<GitEditingSessionId> LOADING_GIT_DOC_THREAD_MARKER = new ThreadLocal<GitEditingSessionId>();
  
  /**
   * Editing sessions store
   */
  private SessionStore sessionStore;
  
  /**
   * This method is called before the editing session is started. This is called from the thread that opens
   * the session, so we should be able to use LOADING_GIT_DOC_THREAD_MARKER (a thread local) to detect this document load.
   */
  public void editingSessionAboutToBeStarted(String editingSessionId, String licenseeId, URL systemId,
      Map<String, Object> options) throws EditingSessionOpenVetoException {
    if(canHandle(systemId)) {
      log.debug("git editingSessionAboutToBeStarted {}", editingSessionId);
      GitEditingSessionId gitEditingSessionId = new GitEditingSessionId(editingSessionId);
      
      // Flag that we are currently on the thread that loads a git: URL document.
      LOADING_GIT_DOC_THREAD_MARKER.set(gitEditingSessionId);
    }
  }
  
  /**
   * This method is called after the editing session started.
   */
  @Override
  public void editingSessionStarted(String editingSessionId, AuthorDocumentModel documentModel) {
    // Non-null only on the thread that ran editingSessionAboutToBeStarted for a handled URL.
    // Sessions for other URLs, or started on another thread, skip this block.
    GitEditingSessionId gitEditingSessionId = LOADING_GIT_DOC_THREAD_MARKER.get();
    if(gitEditingSessionId != null) {
      log.debug("git editingSessionStarted {}", editingSessionId);
      // The user session id comes from the editing context attribute "session-id", the same key
      // read from the options on failure. It picks the per-user cache.
      String contextId =  (String) documentModel.getAuthorAccess().getEditorAccess().getEditingContext().getAttribute("session-id");
      getUserRepositoryCache(contextId).invalidateCachedClones(gitEditingSessionId);
      
      // Release the marker
      LOADING_GIT_DOC_THREAD_MARKER.remove();
    }
  }  
  
  /**
   * This method is called when an editing session failed to start.
   */
  public void editingSessionFailedToStart(String editingSessionId, String licenseeId, URL systemId, Map<String,Object> options) {
    if(canHandle(systemId)) {
      log.debug("git editingSessionFailedToStart {}", editingSessionId);
      GitEditingSessionId gitEditingSessionId = new GitEditingSessionId(editingSessionId);
      String contextId = (String) options.get("session-id");
      // The failure path also invalidates this session's clones and clears the marker. Otherwise
      // the thread would keep the editing session id into later work.
      getUserRepositoryCache(contextId).invalidateCachedClones(gitEditingSessionId);
      
      // Release the marker
      LOADING_GIT_DOC_THREAD_MARKER.remove();
    }
  }
  
  /**
   * If the document is loading, we either clone the repository or we do nothing if the clone
   * is present in the clones cache of has failed previously.
   * 
   * @param repositoryLocation Location of the repository.
   * @param contextId User session id
   * @param credentialsSetter Setter for user credentials.
   * 
   * @return Lazily cloned InMemoryRepository instance. 
   */
  public Optional<InMemoryRepository> getOrCloneIfDocLoads(
      RepositoryLocation repositoryLocation, String contextId, CredentialsSetter credentialsSetter) {
    // A clone is started only while a git document is loading on this thread. Any other call gets
    // an empty result and never triggers a clone.
    GitEditingSessionId gitEditingSessionId = LOADING_GIT_DOC_THREAD_MARKER.get();
    if(gitEditingSessionId != null) {
      UserRepositoryCache userRepositoryCache = getUserRepositoryCache(contextId);
      return userRepositoryCache.getIfCachedOrStartAsyncClone(repositoryLocation, credentialsSetter, gitEditingSessionId);
    }
    return Optional.empty();
  }

  /**
   * Get the UserRepositoryCache instance for the given user session id.
   * 
   * @param userSessionId User session id
   * @return The UserRepositoryCache instance for the given user session id.
   */
  private UserRepositoryCache getUserRepositoryCache(String userSessionId) {
    UserRepositoryCache userRepositoryCache = (UserRepositoryCache)  sessionStore.get(userSessionId, UserRepositoryCache.class.getName());
    // The first call for a user session creates the cache and stores it in the session store, so
    // later calls for the same user share it.
    if(userRepositoryCache == null) {
      userRepositoryCache = new UserRepositoryCache();
      
      log.debug("getUserRepositoryCache contextId:{} created", userSessionId);
      sessionStore.put(userSessionId, UserRepositoryCache.class.getName(), userRepositoryCache);
    }
    return userRepositoryCache;
  }
  
  /**
   * Check if the URL can be handled by this cache.
   * 
   * @param url URL.
   * 
   * @return true if the URL can be handled by this cache.
   */
  private boolean canHandle(URL url) {
    if(!GithubUrlStreamHandler.GitProtocol.canHandle(url)) {
      return false;
    }
    
    // valueOf is reached only after canHandle accepted the URL.
    GithubUrlStreamHandler.GitProtocol gitProtocol = GithubUrlStreamHandler.GitProtocol.valueOf(url);
    // Only these hosting protocols are handled. Other git protocols set no marker, so no
    // repository cloning happens for them.
    switch(gitProtocol) {
      case GITHUB:
      case GITHUB1:
      case BITBUCKET:
      case BITBUCKET_SERVER:
      case GITLAB:
      case GITLAB_ENTERPRISE:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Constructor.
   * 
   * @param sessionStore Editing sessions store.
   */
  public InMemoryRepositoryCache(SessionStore sessionStore) {
    this.sessionStore = sessionStore;
  }
}
