/*
 * Runs the GitLab OAuth authorization-code flow against either gitlab.com or a configured
 * enterprise server, chosen once by the useApiPrefix flag given to the constructor.
 * getAuthorizationUrl builds the browser redirect, extractAccessToken trades the returned code for
 * tokens, and refreshAccessToken trades a refresh token for new ones. Each of these reads client
 * settings from GitCredentialsProvider, and the two token methods post a form to /oauth/token.
 * Received or refreshed tokens are stored per session under the key from getCredentialsType.
 * tryAccess wraps API calls so that a 401 triggers one refresh and one retry, and subclasses
 * supply the authentication provider.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.common.Cipher;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthState;
import com.valtevik.examples.webauthorgitapi.UserInformation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApis;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.basic.net.http.HttpException;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationManager;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.ecss.webapp.auth.ApplicationUser;
import ro.dalvetec.ecss.webapp.auth.ApplicationUserStore;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.net.protocol.http.HttpExceptionWithDetails;

/**
 * Gitlab OAuth
 *
 */
public abstract class GitlabOAuthService implements OAuthService<GitlabAccessToken> {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GitlabOAuthService.class);

  /**
   * GitLab Cloud API Prefix URL.
   */
  public static final String GITLAB_API_URL = "https://gitlab.com";
  
  /**
   * Used to encrypt the OAuth access tokens.
   */
  private static final Cipher CIPHER = new Cipher();
  
  /**
   * <code>true</code> if is a GitLab Enterprise.
   */
  private boolean useApiPrefix;
  
  // Initialize the authentication provider.
  private ApplicationAuthenticationProvider gitLabAuthenticationProvider = buildAuthProvider();
  
  /**
   * Field initializers, including the buildAuthProvider call, run before this body, so
   * buildAuthProvider sees useApiPrefix still false.
   */
  public GitlabOAuthService(boolean useApiPrefix) {
    this.useApiPrefix = useApiPrefix;
  }
  
  /**
   * Call a GitLab API function and handle automatically the OAuth access token.
   * 
   * @param sessionId The session id.
   * @param accessToken Access token.
   * @param method GitLab API call.
   * 
   * @throws IOException If a connection problem appears.
   * @throws NotAuthorizedException When authorization fails.
   */
  public void tryAccess(String sessionId, GitlabAccessToken accessToken, CheckedFunction method) throws IOException, NotAuthorizedException {
    // The outer try turns any 401 HttpExceptionWithDetails that escapes, including one thrown by
    // the retry after a refresh, into NotAuthorizedException; other status codes pass through
    // unchanged.
    try {
      try {
        method.call(accessToken);
      } catch (HttpExceptionWithDetails | NotAuthorizedException e) {
          // Only a 401 or a NotAuthorizedException leads to a refresh; any other HTTP status, for
          // example 404, is rethrown at once.
          if(e instanceof HttpExceptionWithDetails && 
              ((HttpException) e).getReasonCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw e;
          }
          
          // Without a refresh token the original exception propagates, and a 401 then becomes
          // NotAuthorizedException in the outer catch.
          if (accessToken.getRefreshToken() != null) {
            log.debug("Refreshing access token for session {}", sessionId, e);
              // A failure while refreshing surfaces as UncheckedIOException, which neither catch
              // here handles.
              GitlabAccessToken refreshedAccessToken = refreshAccessToken(accessToken);
              // The refreshed token is stored for the session before the retry, so later calls in
              // the same session use it even if this retry fails.
              GitCredentialsProvider.setCredentials(sessionId, getCredentialsType(), refreshedAccessToken);
              // The call is retried once only; a second 401 is not refreshed again but goes to the
              // outer catch.
              method.call(refreshedAccessToken);
          } else {
            throw e;
          }
      }
    } catch(HttpExceptionWithDetails e) {
      int statusCode = e.getReasonCode();
      if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new NotAuthorizedException(e);
      } else {
        throw e;
      }
    }
  }

  @Override
  public String getAuthorizationUrl(OAuthState state) {
    String apiPrefix = GITLAB_API_URL;
    
    String clientId = GitCredentialsProvider.getGitlabClientId();
    String redirectUri = GitCredentialsProvider.getGitlabRedirectUri();
    // If is a Gitlab Enterprise.
    if (this.useApiPrefix) {
      // Enterprise mode swaps host, client id and redirect URI together, so all three always come
      // from the same configuration.
      apiPrefix = GitCredentialsProvider.getGitlabEnterpriseApiUrl();
      clientId = GitCredentialsProvider.getGitlabEnterpriseClientId();
      redirectUri = GitCredentialsProvider.getGitlabEnterpriseRedirectUri();
    } 
    
    // Only the redirect URI is percent-encoded; the client id and the state code are appended as
    // they are.
    return apiPrefix + "/oauth/authorize" +
        "?client_id=" +  clientId +
        "&redirect_uri=" +  URLUtil.encodeURIComponent(redirectUri) +
        "&response_type=code" +
        "&state=" +  state.getCode();
  }

  /**
   * Exchanges the authorization code sent to the redirect URI for tokens by posting an
   * authorization_code grant. The redirect URI has to match the one used in getAuthorizationUrl,
   * and the same branch on useApiPrefix keeps the two consistent. Any I/O failure is logged and
   * rethrown as RuntimeException.
   */
  @Override
  public GitlabAccessToken extractAccessToken(String code) {
    try {
      String clientId = GitCredentialsProvider.getGitlabClientId();
      String clientSecret = GitCredentialsProvider.getGitlabClientSecret();
      String redirectUri = GitCredentialsProvider.getGitlabRedirectUri();
      String apiPrefix = GITLAB_API_URL;
      
      // If is a Gitlab Enterprise.
      if (this.useApiPrefix) {
        clientId = GitCredentialsProvider.getGitlabEnterpriseClientId();
        clientSecret = GitCredentialsProvider.getGitlabEnterpriseClientSecret();
        redirectUri = GitCredentialsProvider.getGitlabEnterpriseRedirectUri();
        apiPrefix = GitCredentialsProvider.getGitlabEnterpriseApiUrl();
      } 
      
      URL url = new URL(apiPrefix + "/oauth/token");

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      String requestBody = "client_id=" +  clientId +
                            "&client_secret=" +  clientSecret + 
                            "&grant_type=authorization_code" +
                            "&code=" + code + 
                            "&redirect_uri=" + URLUtil.encodeURIComponent(redirectUri);
      
      // Output must be enabled before getOutputStream is called so that the connection can carry a
      // request body.
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Length", "" + requestBody.length());
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      
      // Closing the writer flushes the form body, which has to be complete before the response is
      // read.
      try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
        writer.write(requestBody);
      }

      // {"access_token":"nnnnn", "token_type":"..."}
      String gitlabResponseBody;
      // HttpURLConnection.getInputStream throws IOException on an error status such as 400, and
      // the catch below turns it into RuntimeException.
      try(InputStream responseInputStream = QuietClosable.from(conn.getInputStream())) {
        gitlabResponseBody = GitUtil.utf8InputStreamToString(responseInputStream);
      }
      
      Map<String, Object> tokenInfo = GitUtil.parseJSON(gitlabResponseBody);
      
      // A key missing from the JSON gives null; with no refresh_token, tryAccess cannot refresh
      // this token later.
      return new GitlabAccessToken((String)tokenInfo.get("access_token"), (String) tokenInfo.get("refresh_token"), CIPHER);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Uses the same token endpoint as extractAccessToken, but with a refresh_token grant and scope
   * api. It returns a new token pair and leaves the given one unchanged. Any I/O failure becomes
   * UncheckedIOException.
   */
  @Override
  public GitlabAccessToken refreshAccessToken(GitlabAccessToken accessToken) {
      String apiPrefix = GITLAB_API_URL;
      
      String clientId = GitCredentialsProvider.getGitlabClientId();
      String clientSecret = GitCredentialsProvider.getGitlabClientSecret();
      String redirectUri = GitCredentialsProvider.getGitlabRedirectUri();
      
      // If is a Gitlab Enterprise.
      if (this.useApiPrefix) {
        apiPrefix = GitCredentialsProvider.getGitlabEnterpriseApiUrl();
        clientId = GitCredentialsProvider.getGitlabEnterpriseClientId();
        clientSecret = GitCredentialsProvider.getGitlabEnterpriseClientSecret();
        redirectUri = GitCredentialsProvider.getGitlabEnterpriseRedirectUri();
      } 
      
      try {
        URL url = new URL(apiPrefix + "/oauth/token");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        String requestBody = "client_id=" +  clientId +
            "&client_secret=" +  clientSecret + 
            "&grant_type=refresh_token" +
            "&refresh_token=" + accessToken.getRefreshToken() +
            "&scope=api" +
            "&redirect_uri=" + URLUtil.encodeURIComponent(redirectUri);

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // If sending fails, the server's error body is logged before the exception is rethrown, to
        // help diagnose why the refresh failed.
        try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
          writer.write(requestBody);
        } catch (IOException e) {
          log.error("Error refreshing token {}", getErrorMessage(conn), e);
          throw e;
        }

        try(InputStream responseInputStream = QuietClosable.from(conn.getInputStream())) {
          String gitlabResponseBody = GitUtil.utf8InputStreamToString(responseInputStream);
  
          Map<String, Object> tokenInfo = GitUtil.parseJSON(gitlabResponseBody);
          // As in extractAccessToken, a missing refresh_token in the reply leaves the new token
          // without one.
          return new GitlabAccessToken((String)tokenInfo.get("access_token"), (String) tokenInfo.get("refresh_token"), CIPHER);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
  }
  
    /**
     * Reads the error body only for logging. getErrorStream returns null when the server sent no
     * body, and a read failure becomes a marker string, so this method returns text instead of
     * throwing.
     */
    private String getErrorMessage(HttpURLConnection conn) {
        InputStream errorStream = conn.getErrorStream();
        if (errorStream == null) {
          return "<no server response>";
        }
        try (InputStream in = errorStream) {
          return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
          return "<error reading server response>" + e.getMessage();
        }
    }

  /**
   * Wraps a raw token string with no refresh token, so tryAccess rethrows on a 401 instead of
   * refreshing.
   */
  @Override
  public GitlabAccessToken toAccessTokenType(String accessToken) {
    return new GitlabAccessToken(accessToken, null, CIPHER);
  }

  @Override
  public void onAccessTokenReceived(GitlabAccessToken accessToken, String sessionId, OAuthState state) {
    // The token is stored before the login branch runs, because that branch builds its API client
    // from the session id alone.
    GitCredentialsProvider.setCredentials(sessionId, getCredentialsType(), accessToken);
    
    // Authenticate the application user only if this is a login.
    if(state.isForAuthentication()) {
      // For a login, the GitLab user's id, display name and email become the application user
      // bound to this session.
      try {
        GitlabApi gitlabApi = WebAuthorGitApis.createGitlabApi(sessionId, useApiPrefix);
        UserInformation userInformation = gitlabApi.getUserInformation();
        
        InternalWebappPluginWorkspace pluginWorkspace = (InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
        ApplicationAuthenticationManager applicationAuthenticationManager = pluginWorkspace.getApplicationAuthenticationManager();
        
        ApplicationUser applicationUser = new ApplicationUser(userInformation.getId(), userInformation.getDisplayName(), userInformation.getEmail());
        
        ApplicationUserStore applicationUserStore = applicationAuthenticationManager.getApplicationUserStore();
        applicationUserStore.authenticateApplicationUser(sessionId, applicationUser);
      } catch (NotAuthorizedException e) {
        // A freshly received token that is rejected ends as IllegalStateException, while other I/O
        // errors become UncheckedIOException.
        throw new IllegalStateException();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Overwrites the session's stored credentials with the refreshed token under the same credential
   * type.
   */
  @Override
  public void onAccessTokenRefreshed(GitlabAccessToken accessToken, String sessionId) {
    GitCredentialsProvider.setCredentials(sessionId, getCredentialsType(), accessToken);
  }

  /**
   * @return The credentials type, for GitLab Enterprise or for GitLab.
   */
  public CredentialTypes getCredentialsType() {
    // useApiPrefix selects the key: GITLAB_E for enterprise and GITLAB for gitlab.com, the same
    // key tryAccess stores refreshed tokens under.
    return useApiPrefix ? 
        CredentialTypes.GITLAB_E : 
        CredentialTypes.GITLAB;
  }

  /**
   * @return The {@link ApplicationAuthenticationProvider} for GitLab.
   */
  public abstract ApplicationAuthenticationProvider buildAuthProvider();
  
  /**
   * Returns the provider that was built once, during construction.
   */
  public ApplicationAuthenticationProvider getAuthenticationProvider() {
    return gitLabAuthenticationProvider;
  }
  
  /**
   * A gitlab API function that will throw IOExceptions.
   * 
   */
  @FunctionalInterface
  public static interface CheckedFunction {
    /**
     * A gitlab API function that will throw IOExceptions.
     *
     * @param accessToken Access token
     * @throws IOException If a connection error appears.
     * @throws NotAuthorizedException When authorization error appears.
     */
    void call(GitlabAccessToken accessToken) throws IOException, NotAuthorizedException;
  }
}
