/*
 * Starts the plug-in inside a HostServer configured only for an on-premise GitLab OAuth
 * application, then drives its endpoints over real HTTP. The server and the client are made once
 * for the class and are shared by every test. The client keeps cookies, so later requests carry
 * the same server session as earlier ones. The tests cover 404 routing, the authorization redirect
 * and its state, the callback's 400 answers, and the provider choice on the login page.
 */
package com.valtevik.examples.authflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.examples.github.hybrid.InMemoryRepositoryCache;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.HostServer;

/**
 * The plug-in as the host stand-in starts it, reached over HTTP.
 */
class PluginStartTest {

  /**
   * The options give this URL with a trailing slash, while AUTHORIZE adds /oauth/authorize to the
   * bare URL, so a passing test shows the plug-in joins them without doubling the slash.
   */
  private static final String API_URL = "http://localhost:9/gitlab";

  /**
   * This is the expected start of the authorization redirect: the client id and the
   * percent-encoded redirect URI come from the options in start(). The generated state follows
   * state= at the very end, so tests cut it off by this prefix's length.
   */
  private static final String AUTHORIZE = API_URL + "/oauth/authorize?client_id=app-id"
      + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fplugins-dispatcher%2Fgitlab-e-oauth%2Fcallback"
      + "&response_type=code&state=";

  /**
   * Created in start() and stopped in stop(), after all tests.
   */
  private static HostServer host;

  /**
   * Built with a CookieManager so that cookies the server sets are sent back on later requests.
   */
  private static HttpClient client;

  @BeforeAll
  static void start() throws Exception {
    Properties options = new Properties();
    options.setProperty("git.gitlab_enterprise_client_id", "app-id");
    options.setProperty("git.gitlab_enterprise_client_secret", "app-secret");
    options.setProperty("git.gitlab_enterprise_api_url", API_URL + "/");
    options.setProperty("git.gitlab_enterprise_redirect_uri",
        "http://localhost:8080/plugins-dispatcher/gitlab-e-oauth/callback");
    // Port 0 is passed here, and every request reads the actual port back through getPort().
    host = new HostServer(options, 0);
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  @AfterAll
  static void stop() {
    host.stop();
  }

  /**
   * HttpClient follows no redirects by default, so 302 answers reach location() unchanged.
   */
  private static HttpResponse<String> get(String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Asserts a 302 and returns its Location header; orElseThrow fails the test with
   * NoSuchElementException when the header is absent.
   */
  private static String location(HttpResponse<String> response) {
    assertEquals(302, response.statusCode());
    return response.headers().firstValue("Location").orElseThrow();
  }

  @Test
  void unknownPathsAnswer404() throws Exception {
    // Both an unknown handler name and an unknown action of a known handler answer 404.
    assertEquals(404, get("/plugins-dispatcher/nothing/authzurl").statusCode());
    assertEquals(404, get("/plugins-dispatcher/gitlab-e-oauth/nothing").statusCode());
    // Starting the plug-in must also register an InMemoryRepositoryCache as the workspace's first
    // editing-session listener.
    assertInstanceOf(InMemoryRepositoryCache.class, host.getWorkspace().getEditingSessionLifecycleListeners().get(0));
  }

  @Test
  void authorizationRedirectsToTheConfiguredGitlabAndRefusesAnotherState() throws Exception {
    String location = location(get("/plugins-dispatcher/gitlab-e-oauth/authzurl"));
    assertTrue(location.startsWith(AUTHORIZE), location);
    // The state is whatever follows the prefix; it must be non-empty and must not end in
    // _authentication_, which marks the sign-in flow.
    String state = location.substring(AUTHORIZE.length());
    assertFalse(state.isEmpty() || state.endsWith("_authentication_"), state);

    // A state that was never issued is refused with 400, and the test expects 400 for the issued
    // state as well in this setup.
    assertEquals(400, get("/plugins-dispatcher/gitlab-e-oauth/callback?code=c&state=other").statusCode());
    assertEquals(400, get("/plugins-dispatcher/gitlab-e-oauth/callback?code=c&state=" + state).statusCode());
  }

  @Test
  void signInRedirectsToTheConfiguredGitlabWithAnAuthenticationState() throws Exception {
    String page = get("/app/login").body();
    // With only enterprise options set, the login page must offer GitLab on-premise and not plain
    // GitLab.
    assertTrue(page.contains(">GitLab on-premise<") && !page.contains(">GitLab<"), page);
    // The provider name is sent percent-encoded, with %20 for the space.
    String location = location(get("/app/login?provider=GitLab%20on-premise"));
    // Signing in goes to the same authorize URL, but its state ends with _authentication_.
    assertTrue(location.startsWith(AUTHORIZE) && location.endsWith("_authentication_"), location);
  }
}
