package com.valtevik.examples;

import com.valtevik.examples.bitbucketserver.oauth.RsaKeysGenerator;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import stubs.host.HostServer;
import stubs.providers.ProviderServer;

/**
 * The provider stand-in and the host stand-in, started on free ports of localhost with the plug-in's settings
 * pointing at the providers, and a browser (an HTTP client with cookies) to walk the flows.
 */
public class ProviderStack implements AutoCloseable {

  /**
   * The file every served repository holds.
   */
  public static final String DOC = "<doc/>";

  public final ProviderServer providers;

  public final HostServer host;

  public final String providerUrl;

  public final String hostUrl;

  private final CookieManager cookies = new CookieManager();

  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();

  /**
   * @param tmp A temporary folder for the served repositories.
   * @param tokenLifetimeSeconds The lifetime of the tokens the providers issue.
   */
  public ProviderStack(Path tmp, int tokenLifetimeSeconds) throws Exception {
    TestRepos.createRemote(tmp.resolve("sample.git"), Map.of("doc.xml", DOC));
    int hostPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      hostPort = socket.getLocalPort();
    }
    hostUrl = "http://localhost:" + hostPort;
    KeyPair keys = RsaKeysGenerator.generateRsaKeys();
    Properties settings = new Properties();
    settings.putAll(Map.of("user.name", "alice", "user.password", "alice-password", "user.id", "42",
        "user.display_name", "Alice Example", "user.email", "alice@example.com",
        "token_lifetime_seconds", String.valueOf(tokenLifetimeSeconds), "tokens", "configured-token",
        "repositories", tmp.toString()));
    settings.putAll(Map.of("gitlab.client_id", "gl-app", "gitlab.client_secret", "gl-secret",
        "azure.client_id", "az-app", "azure.client_secret", "az-secret",
        "bitbucket_server.consumer_key", "bbs-consumer",
        "bitbucket_server.public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
        "bitbucket_server.callback_url", hostUrl + "/plugins-dispatcher/bitbucketserver-oauth/callback"));
    providers = new ProviderServer(settings, 0);
    providerUrl = "http://localhost:" + providers.getPort();
    Properties options = new Properties();
    options.putAll(Map.of("git.gitlab_enterprise_client_id", "gl-app", "git.gitlab_enterprise_client_secret", "gl-secret",
        "git.gitlab_enterprise_api_url", providerUrl,
        "git.gitlab_enterprise_redirect_uri", hostUrl + "/plugins-dispatcher/gitlab-e-oauth/callback",
        "git.azure_devops_client_id", "az-app", "git.azure_devops_client_secret", "az-secret",
        "git.azure_devops_oidc_well_known_url", providerUrl + "/.well-known/openid-configuration",
        "git.azure_devops_redirect_url", hostUrl + "/plugins-dispatcher/azure-oauth/callback",
        "git.azure_devops_authz_scope", "vso.code offline_access"));
    options.putAll(Map.of("git.bitbucket_server_url", providerUrl, "git.bitbucket_server_consumer_key", "bbs-consumer",
        "git.bitbucket_server_private_key", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()),
        "git.github_api_url", providerUrl));
    host = new HostServer(options, hostPort);
  }

  /**
   * @param url A URL.
   * @param body A body to POST, or null to GET.
   * @return The answer.
   */
  public HttpResponse<String> request(String url, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (body != null) {
      request.POST(HttpRequest.BodyPublishers.ofString(body));
    }
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * GETs a URL and follows its redirects, as a browser does.
   *
   * @param url The URL.
   * @return The last answer.
   */
  public HttpResponse<String> follow(String url) throws Exception {
    HttpResponse<String> response = request(url, null);
    for (int i = 0; i < 10 && response.statusCode() == 302; i++) {
      response = request(response.uri().resolve(response.headers().firstValue("Location").orElseThrow()).toString(), null);
    }
    return response;
  }

  /**
   * @return The browser's session id at the host.
   */
  public String sessionId() {
    return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("HOSTSESSION"))
        .map(HttpCookie::getValue).findFirst().orElseThrow();
  }

  /**
   * @param owner The first path segment.
   * @return The URI of the sample repository, under that segment.
   */
  public String repository(String owner) {
    return providerUrl + "/" + owner + "/sample.git";
  }

  @Override
  public void close() {
    host.stop();
    providers.stop();
  }
}
