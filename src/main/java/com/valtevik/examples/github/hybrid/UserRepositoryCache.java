package com.valtevik.examples.github.hybrid;

import com.valtevik.examples.git.CredentialsSetter;
import com.valtevik.examples.git.HttpConnectionFactoryInstaller;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.transport.RefSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.DaemonThreadFactory;

/**
 * Caches the repository clones for the current user session.
 */
class UserRepositoryCache {
	/**
	 * Logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(UserRepositoryCache.class);
	
	/**
	 * Available cloned repositories.
	 */
	private Map<RepositoryCacheKey, InMemoryRepository> clonesMap = new HashMap<>();
	/**
	 * Ongoing clones.
	 */
	private Map<RepositoryCacheKey, Future<InMemoryRepository>> ongoingClonesMap = new HashMap<>();

	/**
	 * Synchronizes all the operations on the cache maps.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Spawns the cloner threads.
	 */
	private static ExecutorService repositoryClonerExecutor;

	static {
		// Install the HTTP connection factory.
		HttpConnectionFactoryInstaller.install();

		// Shared pool of daemon threads for all repository clone operations.
		repositoryClonerExecutor = Executors.newCachedThreadPool(DaemonThreadFactory.defaultThreadFactory());
	}

	/**
	 * Gets an InMemoryRepository instance if an asynchronous clone was already performed and placed in the cache,
	 * otherwise returns an empty Optional and starts an asynchronous clone operation if none is in progress.
	 * 
	 * @param repositoryLocation The linked repository and branch.
	 * @param credentialsSetter Credential setter.
	 * @param gitEditingSessionId The Web Author git editing session ID.
	 * 
	 * @return an InMemoryRepository instance if an asynchronous clone was already performed and placed in the cache,
	 * otherwise an empty Optional.
	 */
	// access is synchronized
	public Optional<InMemoryRepository> getIfCachedOrStartAsyncClone(RepositoryLocation repositoryLocation, CredentialsSetter credentialsSetter,
			GitEditingSessionId gitEditingSessionId) {
		// Every read and write of both maps, including those from cloner threads, happens while
		// holding this lock.
		lock.lock();
		try {
			RepositoryAndBranch repositoryAndBranch = new RepositoryAndBranch(repositoryLocation);
			
			// Check if the clone is already available.
			Optional<InMemoryRepository> toReturn;
			RepositoryCacheKey repositoryCacheKey = new RepositoryCacheKey(repositoryAndBranch, gitEditingSessionId);
			// The key combines repository, branch and editing session, so different sessions never
			// share a clone.
			if (clonesMap.containsKey(repositoryCacheKey)) {
				// The asynch clone complete, we use it.
				log.debug("cache hit {}", repositoryLocation);
				toReturn = Optional.of(clonesMap.get(repositoryCacheKey));
			} else {
				// At most one clone per key is started; a pending future means a later call will
				// find the result in clonesMap.
				if (ongoingClonesMap.containsKey(repositoryCacheKey)) {
					// Don't need to start, at least one is already in progress.
					// But no result is available in the cache at this moment.
					log.debug("cache almost hit {}", repositoryLocation);
					toReturn = Optional.empty();
				} else {
					// We have a cache miss. Start fetching in an asynchronous manner so that the request is not blocked.
					// Return no result.
					log.debug("cache miss {}", repositoryLocation);
					// Called with the lock held, so a concurrent caller cannot see the key missing
					// from both maps and start a second clone.
					startAsyncFetch(credentialsSetter, repositoryAndBranch, gitEditingSessionId);
					toReturn = Optional.empty();
				}
			}
			return toReturn;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Invalidates all the cached clones for a Web Author git editing session.
	 * 
	 * @param gitEditingSessionId The Web Author git editing session ID.
	 */
	// access is synchronized
	public void invalidateCachedClones(GitEditingSessionId gitEditingSessionId) {
		lock.lock();
		try {
			// TODO this operation is O(n), consider indexing on the editor session id.
			// Remove the final clones from cache.
			List<RepositoryCacheKey> clonesMapKeys = clonesMap.keySet().stream()
					.filter(repositoryCachedKey -> gitEditingSessionId.equals(repositoryCachedKey.getGitEditingSessionId()))
					.collect(Collectors.toList());
			log.debug("dispose clones {}", clonesMapKeys);
			// Keys are collected first so the map is not modified while its key set is being
			// streamed.
			clonesMapKeys.forEach(clonesMap::remove);
			
			// And the pending ones.
			List<RepositoryCacheKey> ongoingClonesMapKeys = ongoingClonesMap.keySet().stream()
					.filter(repositoryCachedKey -> gitEditingSessionId.equals(repositoryCachedKey.getGitEditingSessionId()))
					.collect(Collectors.toList());
			log.debug("dispose ongoing clones {}", ongoingClonesMapKeys);
			
			
			// cancel(true) keeps a clone that has not started from ever running, and interrupts one
			// already running, so that it drops its result.
			for (RepositoryCacheKey cacheKeyForPending : ongoingClonesMapKeys) {
				Future<InMemoryRepository> future = ongoingClonesMap.remove(cacheKeyForPending);
				if (future != null) {
					future.cancel(true);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Fetches (clones) asynchronously the linked repository and branch.
	 * 
	 * @param credentialsSetter Credential setter.
	 * @param repositoryAndBranch The linked repository and branch.
	 * @param gitEditingSessionId The Web Author git editing session ID.
	 */
	private void startAsyncFetch(CredentialsSetter credentialsSetter, RepositoryAndBranch repositoryAndBranch, GitEditingSessionId gitEditingSessionId) {
		// Must be called with the lock held, since ongoingClonesMap is written here without taking
		// it.
		RepositoryCacheKey repositoryCacheKey = new RepositoryCacheKey(repositoryAndBranch, gitEditingSessionId);
		Future<InMemoryRepository> future = repositoryClonerExecutor.submit(() -> {
			try {
				log.debug("clone started {} ", repositoryCacheKey);
				// The network fetch runs outside the lock so other requests are not blocked while
				// it lasts.
				InMemoryRepository inMemoryRepository = fetchRepository(repositoryAndBranch, credentialsSetter);
				lock.lock();
				try {
					// Both map updates happen in one locked section, so no caller sees the key
					// half moved from pending to cached.
					ongoingClonesMap.remove(repositoryCacheKey);
					// A cloner thread that was interrupted drops its result instead of caching it.
					if (!Thread.currentThread().isInterrupted()) {
						log.debug("clone ended {} ", repositoryCacheKey);
						clonesMap.put(repositoryCacheKey, inMemoryRepository);
					} else {
						log.debug("clone ended but ignored {} ", repositoryCacheKey);
					}
				} finally {
					lock.unlock();
				}
				return inMemoryRepository;
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				lock.lock();
				try {
					ongoingClonesMap.remove(repositoryCacheKey);
				} finally {
					lock.unlock();
				}
				return null;
			}
		});
		
		ongoingClonesMap.put(repositoryCacheKey, future);
	}
	
	/**
	 * Fetches (clones) the linked repository and branch and returns a Git in-memory repository representation.
	 * 
	 * @param repositoryAndBranch The linked repository and branch.
	 * @param credentialsSetter The credentials setter.
	 * 
	 * @return a Git in-memory repository representation.
	 * 
	 * @throws InvalidRemoteException
	 * @throws TransportException
	 * @throws GitAPIException
	 * @throws NotAuthorizedException
	 */
	private InMemoryRepository fetchRepository(RepositoryAndBranch repositoryAndBranch, CredentialsSetter credentialsSetter)
			throws InvalidRemoteException, TransportException, GitAPIException, NotAuthorizedException {
		// Each call starts from a fresh, empty in-memory repository; nothing is written to disk.
		DfsRepositoryDescription repoDesc = new DfsRepositoryDescription();
		InMemoryRepository repository = new InMemoryRepository(repoDesc);
		try (Git git = new Git(repository)) {				
			// Fetch only the current branch.
			String branch = repositoryAndBranch.getBranch();
			FetchCommand fetchCommand = credentialsSetter.setCredentials(git.fetch());
			// Depth 1 fetches only the branch tip without history. The leading '+' allows
			// non-fast-forward updates, e.g. branch "main" maps remote refs/heads/main to local
			// refs/heads/main.
			fetchCommand
					.setDepth(1) // only last commit required
					.setRemote(repositoryAndBranch.getRepositoryUri())
					.setRefSpecs(
							// Map remote branch to local branch.
							new RefSpec("+refs/heads/" + branch + ":refs/heads/" + repositoryAndBranch.getBranch()))
					.call();
		}
		// Closing a Git built from an existing repository leaves that repository open, so it can
		// be returned.
		return repository;
	}
}
