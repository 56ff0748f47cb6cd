/*
 * Walks each provider's authorization or sign-in through the browser client of ProviderStack, then
 * checks the credentials that GitCredentialsProvider holds for the browser's host session, mostly
 * by reading doc.xml through WebAuthorGitApis and comparing it with ProviderStack.DOC. Each test
 * builds its own stack with a token lifetime in seconds, and stop closes it after the test, so
 * each test assigns stack before anything else. The in-memory test instead drives the host's
 * repository cache directly through the editing-session lifecycle calls.
 */
package com.valtevik.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.authflow.UserPassEmailCredentialsProvider;
import com.valtevik.examples.azure.AzureDevOpsCredentials;
import com.valtevik.examples.bitbucket.BitbucketAccessToken;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.git.CredentialsSetterWithUserPass;
import com.valtevik.examples.github.hybrid.InMemoryRepositoryCache;
import com.valtevik.examples.gitlab.GitlabAccessToken;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApis;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;

/**
 * The OAuth flows and the providers' Git access, end to end through the host stand-in and the provider stand-in.
 */
class ProviderFlowsTest {

  /**
   * A completed authorization flow, followed through its redirects, must end on a page holding
   * this script.
   */
  private static final String CLOSES_WINDOW = "window.open('', '_self').close()";

  /**
   * The angle brackets around the email are HTML-escaped; the GitLab sign-in test also expects "
   * (id 42)" after it, the user.id that ProviderStack configures.
   */
  private static final String SIGNED_IN = "Signed in: Alice Example &lt;alice@example.com&gt;";

  @TempDir
  Path tmp;

  private ProviderStack stack;

  @AfterEach
  void stop() {
    // Stops the host and provider servers so the next test's stack starts on fresh ports.
    stack.close();
  }

  /**
   * Reads doc.xml on branch main of the sample repository served under the owner segment, with the
   * API built for this session and credential type.
   */
  private String read(CredentialTypes type, String owner) throws Exception {
    try (InputStream in = WebAuthorGitApis.create(stack.sessionId(), type)
        .read(new RepositoryLocation(stack.repository(owner), "main", "doc.xml"))) {
      // The stream is closed by the try block even when decoding fails.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void assertRefused(Executable read) {
    // The refusal may come as NotAuthorizedException itself or wrapped one level deep; any other
    // exception fails the test, with its toString as the message.
    Throwable refusal = assertThrows(Exception.class, read);
    assertTrue(refusal instanceof NotAuthorizedException || refusal.getCause() instanceof NotAuthorizedException,
        refusal.toString());
  }

  private String gitlabToken() {
    // The cast fails if the session holds another credential type under GITLAB_E.
    return ((GitlabAccessToken) GitCredentialsProvider.getAccessToken(stack.sessionId(), CredentialTypes.GITLAB_E))
        .getAccessToken();
  }

  @Test
  void gitlabAuthorizationStoresATokenThatReadsOverGit() throws Exception {
    stack = new ProviderStack(tmp, 3600);
    assertTrue(stack.follow(stack.hostUrl + "/plugins-dispatcher/gitlab-e-oauth/authzurl").body().contains(CLOSES_WINDOW));
    assertEquals(ProviderStack.DOC, read(CredentialTypes.GITLAB_E, "gitlab"));

    String token = gitlabToken();
    // The refresh endpoint must answer 200 and store a token different from the one read before.
    assertEquals(200, stack.request(stack.hostUrl + "/plugins-dispatcher/gitlab-e-oauth/refresh", null).statusCode());
    assertNotEquals(token, gitlabToken());
    // The posted body becomes the stored token, as the next line checks.
    stack.request(stack.hostUrl + "/plugins-dispatcher/gitlab-e-oauth/sync", "synced");
    assertEquals("synced", gitlabToken());
    // The provider has not issued the token "synced", so getUserInformation must end in
    // NotAuthorizedException.
    assertThrows(NotAuthorizedException.class,
        () -> WebAuthorGitApis.createGitlabApi(stack.sessionId(), true).getUserInformation());
  }

  @Test
  void gitlabSignInSignsTheUserIn() throws Exception {
    stack = new ProviderStack(tmp, 3600);
    // The provider name is URL-encoded ("GitLab on-premise"); id 42 is the user.id in the provider
    // settings.
    assertTrue(stack.follow(stack.hostUrl + "/app/login?provider=GitLab%20on-premise").body().contains(SIGNED_IN + " (id 42)"));
  }

  @Test
  void gitlabTokenPastItsLifetimeIsRefreshedOnce() throws Exception {
    // A one-second lifetime, with the 1500 ms sleep below, makes the stored token expired before
    // getUserInformation runs.
    stack = new ProviderStack(tmp, 1);
    stack.follow(stack.hostUrl + "/plugins-dispatcher/gitlab-e-oauth/authzurl");
    String token = gitlabToken();
    Thread.sleep(1500);
    assertEquals("Alice Example", WebAuthorGitApis.createGitlabApi(stack.sessionId(), true).getUserInformation()
        .getDisplayName());
    // The call succeeded and the stored token changed, so the expired token was replaced.
    assertNotEquals(token, gitlabToken());
  }

  @Test
  void azureDevOpsAuthorizationAndSignIn() throws Exception {
    stack = new ProviderStack(tmp, 60);
    assertTrue(stack.follow(stack.hostUrl + "/plugins-dispatcher/azure-oauth/authzurl").body().contains(CLOSES_WINDOW));
    AzureDevOpsCredentials credentials =
        (AzureDevOpsCredentials) GitCredentialsProvider.getAccessToken(stack.sessionId(), CredentialTypes.AZURE_DEVOPS);
    assertEquals("Alice Example", credentials.getUsername());
    assertEquals("alice@example.com", credentials.getEmail());

    String token = credentials.getAccessToken();
    assertEquals(ProviderStack.DOC, read(CredentialTypes.AZURE_DEVOPS, "azure"));
    // The same credentials object now holds another access token, so the read refreshed the token
    // inside it.
    assertNotEquals(token, credentials.getAccessToken());

    assertTrue(stack.follow(stack.hostUrl + "/app/login?provider=Azure%20DevOps").body().contains(SIGNED_IN));
  }

  @Test
  void bitbucketServerAuthorizationReadsThroughTheRestApi() throws Exception {
    stack = new ProviderStack(tmp, 3600);
    assertTrue(stack.follow(stack.hostUrl + "/plugins-dispatcher/bitbucketserver-oauth/authzurl").body()
        .contains(CLOSES_WINDOW));
    BitbucketServerAccessToken token = (BitbucketServerAccessToken) GitCredentialsProvider.getAccessToken(
        stack.sessionId(), CredentialTypes.BITBUCKET_SERVER);
    assertEquals("alice", token.getUserName());
    assertEquals(ProviderStack.DOC, read(CredentialTypes.BITBUCKET_SERVER, "PROJ"));

    // The posted body carries a user name and a token; afterwards the stored user name is bob and
    // reading still works.
    stack.request(stack.hostUrl + "/plugins-dispatcher/bitbucketserver-oauth/sync", "bob<oxy>configured-token");
    token = (BitbucketServerAccessToken) GitCredentialsProvider.getAccessToken(stack.sessionId(),
        CredentialTypes.BITBUCKET_SERVER);
    assertEquals("bob", token.getUserName());
    assertEquals(ProviderStack.DOC, read(CredentialTypes.BITBUCKET_SERVER, "PROJ"));
  }

  @Test
  void inMemoryClonesWhileAGitDocumentLoads() throws Exception {
    stack = new ProviderStack(tmp, 3600);
    // The cache is the first editing-session lifecycle listener of the host workspace.
    InMemoryRepositoryCache cache =
        (InMemoryRepositoryCache) stack.host.getWorkspace().getEditingSessionLifecycleListeners().get(0);
    // Only the protocol matters, matching GitProtocol.GITLAB_ENTERPRISE; a handler is passed
    // because the JDK has none for this protocol, and it is never asked to connect.
    URL document = new URL("gitlab-enterprise", "localhost", -1, "/doc.xml", new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        throw new UnsupportedOperationException();
      }
    });
    RepositoryLocation location = new RepositoryLocation(stack.repository("memory"), "main", "doc.xml");
    CredentialsSetterWithUserPass credentials = new CredentialsSetterWithUserPass(
        new UserPassEmailCredentialsProvider("alice", "alice-password", null));
    // Each nested lambda returns the next level; the innermost answers "user-session" for any
    // name.
    AuthorDocumentModel model = () -> () -> () -> name -> "user-session";

    cache.editingSessionAboutToBeStarted("edit", "licensee", document, Map.of());
    // The clone starts in the background, so the first lookups find nothing, also from another
    // thread.
    assertFalse(cache.getOrCloneIfDocLoads(location, "user-session", credentials).isPresent());
    assertFalse(CompletableFuture.supplyAsync(() -> cache.getOrCloneIfDocLoads(location, "user-session", credentials))
        .get().isPresent());
    Optional<InMemoryRepository> clone = Optional.empty();
    // Polls up to 100 times at 100 ms, about ten seconds, until the background clone is ready.
    for (int i = 0; i < 100 && clone.isEmpty(); i++) {
      Thread.sleep(100);
      clone = cache.getOrCloneIfDocLoads(location, "user-session", credentials);
    }
    assertTrue(clone.orElseThrow().exactRef("refs/heads/main") != null);

    cache.editingSessionStarted("edit", model);
    // Once the session has started, the cache no longer hands out the clone.
    assertFalse(cache.getOrCloneIfDocLoads(location, "user-session", credentials).isPresent());
    // A clone still running when its session starts is dropped, not kept for the ended session.
    byte[] big = new byte[8 << 20];
    new Random().nextBytes(big);
    TestRepos.push("file://" + tmp.resolve("sample.git"), "main", Map.of("big.txt", Base64.getEncoder().encodeToString(big)));
    cache.editingSessionAboutToBeStarted("edit", "licensee", document, Map.of());
    assertFalse(cache.getOrCloneIfDocLoads(location, "user-session", credentials).isPresent());
    // Gives the new clone time to begin before the session starts.
    Thread.sleep(100);
    cache.editingSessionStarted("edit", model);
    // After two seconds a fresh loading session must still start with an empty cache, not with the
    // dropped clone.
    Thread.sleep(2000);
    cache.editingSessionAboutToBeStarted("edit", "licensee", document, Map.of());
    assertFalse(cache.getOrCloneIfDocLoads(location, "user-session", credentials).isPresent());
    cache.editingSessionStarted("edit", model);
  }

  @Test
  void githubBitbucketAndUserPasswordReadOrAreRefused() throws Exception {
    stack = new ProviderStack(tmp, 3600);
    // The login request sets the HOSTSESSION cookie that sessionId reads.
    stack.follow(stack.hostUrl + "/app/login");
    String session = stack.sessionId();
    // Credentials are stored directly for the session; no authorization flow runs for these three
    // types.
    GitCredentialsProvider.setCredentials(session, CredentialTypes.GITHUB, "configured-token");
    GitCredentialsProvider.setCredentials(session, CredentialTypes.BITBUCKET, new BitbucketAccessToken("configured-token", "alice"));
    GitCredentialsProvider.setUserPass(session, "alice", "alice-password", null);
    assertEquals(ProviderStack.DOC, read(CredentialTypes.GITHUB, "alice"));
    assertEquals(ProviderStack.DOC, read(CredentialTypes.BITBUCKET, "bitbucket"));
    assertEquals(ProviderStack.DOC, read(CredentialTypes.USERPASS, "userpass"));

    // Each type gets a credential the provider does not accept, so every read below must be
    // refused.
    GitCredentialsProvider.setCredentials(session, CredentialTypes.GITHUB, "wrong");
    GitCredentialsProvider.setCredentials(session, CredentialTypes.BITBUCKET, new BitbucketAccessToken("wrong", "alice"));
    GitCredentialsProvider.setUserPass(session, "alice", "wrong", null);
    assertRefused(() -> read(CredentialTypes.GITHUB, "alice"));
    assertRefused(() -> read(CredentialTypes.BITBUCKET, "bitbucket-other"));
    assertRefused(() -> read(CredentialTypes.USERPASS, "userpass"));
  }
}
