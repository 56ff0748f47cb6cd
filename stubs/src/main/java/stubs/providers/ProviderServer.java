/*
 * Stand-in for the servers the plug-in calls (they can't be had here): GitLab, Azure DevOps sign-in (OpenID
 * Connect), Bitbucket Server (OAuth 1.0 with RSA-SHA1), the GitHub REST API and Git hosting over HTTP, all on one
 * port of localhost. It accepts what those servers accept for the plug-in's calls, refuses the rest, and issues
 * random codes and tokens.
 */
package stubs.providers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.RefAdvertiser.PacketLineOutRefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * The provider stand-in. Its settings: port, user.name, user.password, user.id, user.display_name, user.email,
 * token_lifetime_seconds, gitlab.client_id, gitlab.client_secret, azure.client_id, azure.client_secret,
 * bitbucket_server.consumer_key, bitbucket_server.public_key (Base64 X.509), bitbucket_server.callback_url,
 * tokens (tokens accepted besides the issued ones, comma-separated), repositories (the folder of the bare
 * repositories it serves, each named &lt;name&gt;.git), and, to answer HTTPS too, https_port, https_keystore (PKCS12)
 * and https_keystore_password.
 */
public class ProviderServer {

  /**
   * Writes JSON.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * The settings.
   */
  private final Properties settings;

  /**
   * The folder of the bare repositories.
   */
  private final File repositories;

  /**
   * Makes codes and tokens.
   */
  private final SecureRandom random = new SecureRandom();

  /**
   * Authorization codes, to "provider redirect_uri".
   */
  private final Map<String, String> codes = new ConcurrentHashMap<>();

  /**
   * Issued access tokens, to their expiry.
   */
  private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();

  /**
   * Issued refresh tokens, to their provider.
   */
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

  /**
   * Bitbucket Server request tokens, to whether the user approved them.
   */
  private final Map<String, Boolean> requestTokens = new ConcurrentHashMap<>();

  /**
   * The HTTP server, and the HTTPS one where it serves HTTPS too.
   */
  private final List<HttpServer> servers = new CopyOnWriteArrayList<>();

  /**
   * Starts serving on localhost.
   *
   * @param settings The settings.
   * @param port The port, 0 for any free one.
   * @throws IOException When the port can't be bound.
   */
  public ProviderServer(Properties settings, int port) throws IOException {
    this.settings = settings;
    this.repositories = new File(settings.getProperty("repositories"));
    serve(HttpServer.create(new InetSocketAddress("localhost", port), 0));
  }

  /**
   * Answers HTTPS too, with the key of a PKCS12 key store.
   *
   * @param port The HTTPS port.
   * @param keyStore The key store.
   * @param password Its password.
   * @throws Exception When the port can't be bound or the key store read.
   */
  public void serveHttps(int port, File keyStore, char[] password) throws Exception {
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(KeyStore.getInstance(keyStore, password), password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    serve(https);
  }

  /**
   * @param server A server to answer on.
   */
  private void serve(HttpServer server) {
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    servers.add(server);
  }

  /**
   * @return The HTTP port it listens on.
   */
  public int getPort() {
    return servers.get(0).getAddress().getPort();
  }

  /**
   * Stops serving.
   */
  public void stop() {
    servers.forEach(server -> server.stop(0));
  }

  /**
   * Routes a request.
   *
   * @param exchange The exchange.
   * @throws IOException I/O error.
   */
  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.matches(".*/(info/refs|git-upload-pack|git-receive-pack)$")) {
        git(exchange, path);
      } else if (path.equals("/oauth/authorize") || path.equals("/azure/authorize")) {
        authorize(exchange, path.startsWith("/oauth") ? "gitlab" : "azure");
      } else if (path.equals("/oauth/token") || path.equals("/azure/token")) {
        token(exchange, path.startsWith("/oauth") ? "gitlab" : "azure");
      } else if (path.equals("/api/v4/user")) {
        gitlabUser(exchange);
      } else if (path.equals("/.well-known/openid-configuration")) {
        sendJson(exchange, 200, Map.of("authorization_endpoint", baseUrl(exchange) + "/azure/authorize",
            "token_endpoint", baseUrl(exchange) + "/azure/token"));
      } else if (path.startsWith("/plugins/servlet/") || path.startsWith("/rest/api/1.0/projects/")) {
        bitbucketServer(exchange, path);
      } else if (path.matches("/repos/[^/]+/[^/]+/contents/.+")) {
        githubContents(exchange, path);
      } else {
        send(exchange, 404, "Not found");
      }
    } catch (Exception e) {
      send(exchange, 500, String.valueOf(e.getMessage()));
    }
  }

  /**
   * GitLab's and Azure DevOps' authorization: the user approves at once, and goes back to redirect_uri with a new
   * code and the state.
   *
   * @param exchange The exchange.
   * @param provider "gitlab" or "azure".
   * @throws IOException I/O error.
   */
  private void authorize(HttpExchange exchange, String provider) throws IOException {
    Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
    String redirectUri = params.get("redirect_uri");
    if (!settings.getProperty(provider + ".client_id", "").equals(params.get("client_id")) || redirectUri == null) {
      send(exchange, 400, "Unknown client");
      return;
    }
    String code = newSecret();
    codes.put(code, provider + " " + redirectUri);
    redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
        + "&state=" + URLEncoder.encode(String.valueOf(params.get("state")), StandardCharsets.UTF_8));
  }

  /**
   * GitLab's and Azure DevOps' token endpoint, for a code or a refresh token of the client.
   *
   * @param exchange The exchange.
   * @param provider "gitlab" or "azure".
   * @throws IOException I/O error.
   */
  private void token(HttpExchange exchange, String provider) throws IOException {
    Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!settings.getProperty(provider + ".client_id", "").equals(params.get("client_id"))
        || !settings.getProperty(provider + ".client_secret", "").equals(params.get("client_secret"))) {
      sendJson(exchange, 401, Map.of("error", "invalid_client"));
      return;
    }
    String grantType = String.valueOf(params.get("grant_type"));
    boolean granted = grantType.equals("authorization_code")
        ? (provider + " " + params.get("redirect_uri")).equals(codes.remove(String.valueOf(params.get("code"))))
        : grantType.equals("refresh_token") && provider.equals(refreshTokens.remove(String.valueOf(params.get("refresh_token"))));
    if (!granted) {
      sendJson(exchange, 400, Map.of("error", "invalid_grant"));
      return;
    }
    String refreshToken = newSecret();
    refreshTokens.put(refreshToken, provider);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("access_token", newAccessToken());
    answer.put("refresh_token", refreshToken);
    answer.put("token_type", "Bearer");
    String lifetime = settings.getProperty("token_lifetime_seconds", "3600");
    // Azure's endpoint gives expires_in as a JSON string, GitLab's as a number.
    answer.put("expires_in", provider.equals("azure") ? lifetime : Integer.valueOf(lifetime));
    if (provider.equals("azure") && grantType.equals("authorization_code")) {
      Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
      answer.put("id_token", encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
          + "." + encoder.encodeToString(JSON.writeValueAsBytes(Map.of("sub", settings.getProperty("user.id"),
              "name", settings.getProperty("user.display_name"), "email", settings.getProperty("user.email")))) + ".");
    }
    sendJson(exchange, 200, answer);
  }

  /**
   * GitLab's user of a Bearer token.
   *
   * @param exchange The exchange.
   * @throws IOException I/O error.
   */
  private void gitlabUser(HttpExchange exchange) throws IOException {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (!authorization.startsWith("Bearer ") || !isValidToken(authorization.substring("Bearer ".length()))) {
      sendJson(exchange, 401, Map.of("message", "401 Unauthorized"));
      return;
    }
    sendJson(exchange, 200, Map.of("id", Integer.parseInt(settings.getProperty("user.id")),
        "name", settings.getProperty("user.display_name"), "email", settings.getProperty("user.email"),
        "username", settings.getProperty("user.name")));
  }

  /**
   * Bitbucket Server: OAuth 1.0 request and access tokens, the user's approval, the user's name and raw files.
   * Every call but the approval must be signed by the configured consumer.
   *
   * @param exchange The exchange.
   * @param path The request path.
   * @throws Exception I/O or signature error.
   */
  private void bitbucketServer(HttpExchange exchange, String path) throws Exception {
    if (path.equals("/plugins/servlet/oauth/authorize")) {
      String requestToken = String.valueOf(parseForm(exchange.getRequestURI().getRawQuery()).get("oauth_token"));
      if (requestTokens.replace(requestToken, Boolean.TRUE) == null) {
        send(exchange, 400, "Unknown request token");
        return;
      }
      String callback = settings.getProperty("bitbucket_server.callback_url");
      redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + requestToken);
      return;
    }
    Map<String, String> oauth = verifiedOAuthParameters(exchange);
    String token = oauth == null ? null : oauth.get("oauth_token");
    if (oauth == null) {
      send(exchange, 401, "oauth_problem=signature_invalid");
    } else if (path.equals("/plugins/servlet/oauth/request-token")) {
      String requestToken = newSecret();
      requestTokens.put(requestToken, Boolean.FALSE);
      send(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + newSecret()
          + "&oauth_callback_confirmed=true");
    } else if (path.equals("/plugins/servlet/oauth/access-token")) {
      if (token == null || !token.equals(oauth.get("oauth_verifier")) || !requestTokens.remove(token, Boolean.TRUE)) {
        send(exchange, 401, "oauth_problem=token_rejected");
        return;
      }
      send(exchange, 200, "oauth_token=" + newAccessToken() + "&oauth_token_secret=" + newSecret());
    } else if (token == null || !isValidToken(token)) {
      send(exchange, 401, "oauth_problem=token_rejected");
    } else if (path.equals("/plugins/servlet/applinks/whoami")) {
      String userName = settings.getProperty("user.name");
      exchange.getResponseHeaders().set("X-AUSERNAME", URLEncoder.encode(userName, StandardCharsets.UTF_8));
      send(exchange, 200, userName);
    } else {
      // /rest/api/1.0/projects/<project>/repos/<repo>/raw/<path>?at=<branch>
      String[] parts = path.substring("/rest/api/1.0/projects/".length()).split("/", 5);
      sendFile(exchange, parts.length == 5 && parts[3].equals("raw") ? parts[2] : null,
          parseForm(exchange.getRequestURI().getRawQuery()).get("at"), parts.length == 5 ? parts[4] : null);
    }
  }

  /**
   * @param exchange The exchange.
   * @return The OAuth parameters of the Authorization header, where the configured consumer signed them with
   *     RSA-SHA1 over the request; null otherwise.
   * @throws Exception Signature error.
   */
  private Map<String, String> verifiedOAuthParameters(HttpExchange exchange) throws Exception {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.startsWith("OAuth ")) {
      return null;
    }
    Map<String, String> oauth = new HashMap<>();
    for (String param : header.substring("OAuth ".length()).split(",")) {
      String[] nameValue = param.trim().split("=", 2);
      oauth.put(decode(nameValue[0]), decode(nameValue[1].replace("\"", "")));
    }
    String signature = oauth.get("oauth_signature");
    if (signature == null || !"RSA-SHA1".equals(oauth.get("oauth_signature_method"))
        || !settings.getProperty("bitbucket_server.consumer_key", "").equals(oauth.get("oauth_consumer_key"))) {
      return null;
    }
    // The signature base string of RFC 5849, 3.4.1: method, URL, and the sorted parameters but the signature.
    Map<String, String> signed = new TreeMap<>(oauth);
    signed.remove("oauth_signature");
    signed.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
    String parameters = signed.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
        .collect(Collectors.joining("&"));
    String baseString = exchange.getRequestMethod() + "&" + encode(baseUrl(exchange) + exchange.getRequestURI().getPath())
        + "&" + encode(parameters);
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
        Base64.getMimeDecoder().decode(settings.getProperty("bitbucket_server.public_key", "")))));
    verifier.update(baseString.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(Base64.getDecoder().decode(signature)) ? oauth : null;
  }

  /**
   * GitHub's contents of a file, raw, for a valid token.
   *
   * @param exchange The exchange.
   * @param path /repos/&lt;owner&gt;/&lt;repo&gt;/contents/&lt;path&gt;
   * @throws IOException I/O error.
   */
  private void githubContents(HttpExchange exchange, String path) throws IOException {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (!isValidToken(authorization.substring(authorization.indexOf(' ') + 1))) {
      sendJson(exchange, 401, Map.of("message", "Bad credentials"));
      return;
    }
    String[] parts = path.split("/", 6);
    sendFile(exchange, parts[3], parseForm(exchange.getRequestURI().getRawQuery()).get("ref"), parts[5]);
  }

  /**
   * Git's smart HTTP protocol, for a valid token or the configured user.
   *
   * @param exchange The exchange.
   * @param path The request path.
   * @throws IOException I/O error.
   */
  private void git(HttpExchange exchange, String path) throws IOException {
    if (!isGitUser(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"git\"");
      send(exchange, 401, "Authentication required");
      return;
    }
    boolean advertisement = path.endsWith("/info/refs");
    String service = advertisement ? String.valueOf(parseForm(exchange.getRequestURI().getRawQuery()).get("service"))
        : path.substring(path.lastIndexOf('/') + 1);
    String repositoryPath = path.substring(0, path.lastIndexOf(advertisement ? "/info/refs" : "/"));
    try (Repository repository = openRepository(repositoryPath.substring(repositoryPath.lastIndexOf('/') + 1))) {
      if (repository == null || !service.matches("git-(upload|receive)-pack")) {
        send(exchange, 404, "Not found");
        return;
      }
      boolean upload = service.equals("git-upload-pack");
      exchange.getResponseHeaders().set("Content-Type",
          "application/x-" + service + (advertisement ? "-advertisement" : "-result"));
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        if (advertisement) {
          PacketLineOut packets = new PacketLineOut(out);
          packets.writeString("# service=" + service + "\n");
          packets.end();
          PacketLineOutRefAdvertiser advertiser = new PacketLineOutRefAdvertiser(packets);
          if (upload) {
            new UploadPack(repository).sendAdvertisedRefs(advertiser);
          } else {
            new ReceivePack(repository).sendAdvertisedRefs(advertiser);
          }
        } else {
          InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
              ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
          if (upload) {
            UploadPack uploadPack = new UploadPack(repository);
            uploadPack.setBiDirectionalPipe(false);
            uploadPack.upload(in, out, null);
          } else {
            ReceivePack receivePack = new ReceivePack(repository);
            receivePack.setBiDirectionalPipe(false);
            receivePack.receive(in, out, null);
          }
        }
      }
    }
  }

  /**
   * @param authorization The Authorization header, or null.
   * @return Whether it carries a valid token, as Bearer or as the password of Basic, or the user's password.
   */
  private boolean isGitUser(String authorization) {
    if (authorization == null) {
      return false;
    } else if (authorization.startsWith("Bearer ")) {
      return isValidToken(authorization.substring("Bearer ".length()));
    } else if (authorization.startsWith("Basic ")) {
      String[] userPass = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
          StandardCharsets.UTF_8).split(":", 2);
      return userPass.length == 2 && (isValidToken(userPass[1])
          || userPass[0].equals(settings.getProperty("user.name")) && userPass[1].equals(settings.getProperty("user.password")));
    }
    return false;
  }

  /**
   * @param token A token.
   * @return Whether it was issued and lives still, or is configured.
   */
  private boolean isValidToken(String token) {
    Instant expiry = accessTokens.get(token);
    return expiry != null && Instant.now().isBefore(expiry)
        || !token.isEmpty() && Arrays.asList(settings.getProperty("tokens", "").split(",")).contains(token);
  }

  /**
   * @return A new access token, living for the configured lifetime.
   */
  private String newAccessToken() {
    String token = newSecret();
    accessTokens.put(token, Instant.now().plusSeconds(Long.parseLong(settings.getProperty("token_lifetime_seconds", "3600"))));
    return token;
  }

  /**
   * @return A new random code.
   */
  private String newSecret() {
    byte[] bytes = new byte[20];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * @param name A repository's name.
   * @return The bare repository &lt;name&gt;.git of the folder, or null.
   * @throws IOException I/O error.
   */
  private Repository openRepository(String name) throws IOException {
    try {
      return new FileRepositoryBuilder().setGitDir(new File(repositories, name.replaceFirst("\\.git$", "") + ".git"))
          .setMustExist(true).build();
    } catch (RepositoryNotFoundException e) {
      return null;
    }
  }

  /**
   * Answers the content of a file of a served repository, or 404.
   *
   * @param exchange The exchange.
   * @param repositoryName The repository's name.
   * @param branch The branch.
   * @param path The file's path.
   * @throws IOException I/O error.
   */
  private void sendFile(HttpExchange exchange, String repositoryName, String branch, String path) throws IOException {
    try (Repository repository = repositoryName == null ? null : openRepository(repositoryName)) {
      ObjectId commit = repository == null || branch == null ? null : repository.resolve(Constants.R_HEADS + branch);
      try (TreeWalk walk = commit == null ? null
          : TreeWalk.forPath(repository, path, repository.parseCommit(commit).getTree())) {
        if (walk == null) {
          send(exchange, 404, "Not found");
          return;
        }
        byte[] content = repository.open(walk.getObjectId(0)).getBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(content);
        }
      }
    }
  }

  /**
   * @param exchange The exchange.
   * @return This server's URL, as the client named it.
   */
  private static String baseUrl(HttpExchange exchange) {
    return (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
  }

  /**
   * @param form A form-encoded text, or null.
   * @return Its parameters.
   */
  private static Map<String, String> parseForm(String form) {
    Map<String, String> params = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String param : form.split("&")) {
        String[] nameValue = param.split("=", 2);
        params.put(decode(nameValue[0]), nameValue.length == 2 ? decode(nameValue[1]) : "");
      }
    }
    return params;
  }

  /**
   * @param value A percent-encoded text.
   * @return The text.
   */
  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  /**
   * @param value A text.
   * @return The text percent-encoded as OAuth 1.0 does (RFC 3986 unreserved characters kept).
   */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  /**
   * @param exchange The exchange.
   * @param location Where to.
   * @throws IOException I/O error.
   */
  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    send(exchange, 302, "");
  }

  /**
   * @param exchange The exchange.
   * @param status The HTTP status.
   * @param body The JSON body.
   * @throws IOException I/O error.
   */
  private static void sendJson(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, JSON.writeValueAsString(body));
  }

  /**
   * @param exchange The exchange.
   * @param status The HTTP status.
   * @param body The body.
   * @throws IOException I/O error.
   */
  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Starts the stand-in; where its folder of repositories has no sample.git, makes it from the files of the
   * folder that the setting "sample" names. Where the HTTPS port can't be bound, it says so and goes on.
   *
   * @param args The settings file.
   * @throws Exception When it can't start.
   */
  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      settings.load(reader);
    }
    File sample = new File(settings.getProperty("repositories"), "sample.git");
    if (!sample.exists()) {
      File work = Files.createTempDirectory("sample").toFile();
      FileUtils.copyDirectory(new File(settings.getProperty("sample")), work);
      try (Git git = Git.init().setInitialBranch("main").setDirectory(work).call()) {
        git.add().addFilepattern(".").call();
        git.commit().setMessage("Sample documents").setAuthor("sample", "").setCommitter("sample", "").call();
      }
      Git.cloneRepository().setBare(true).setURI(work.toURI().toString()).setDirectory(sample).call().close();
      FileUtils.deleteDirectory(work);
    }
    ProviderServer providers = new ProviderServer(settings, Integer.parseInt(settings.getProperty("port", "8081")));
    System.out.println("Provider stand-in on http://localhost:" + providers.getPort());
    String httpsPort = settings.getProperty("https_port");
    if (httpsPort != null) {
      try {
        providers.serveHttps(Integer.parseInt(httpsPort), new File(settings.getProperty("https_keystore")),
            settings.getProperty("https_keystore_password").toCharArray());
        System.out.println("Provider stand-in on https://localhost:" + httpsPort + " too (gitlab.com in the start command)");
      } catch (Exception e) {
        System.out.println("Port " + httpsPort + " can't be bound (" + e + "): the gitlab.com flows are off.");
      }
    }
  }
}
