package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.bitbucketserver.BitbucketServerAccessToken;
import com.valtevik.examples.bitbucketserver.BitbucketServerApiResponseParser;
import com.valtevik.examples.bitbucketserver.BitbucketServerUrls;
import com.valtevik.examples.oauther.Constants;
import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthState;
import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Runs the three-legged OAuth 1.0 flow against Bitbucket Server: get a request token, have the
 * user authorize it, then exchange it for an access token. Every request is signed with RSA-SHA1
 * using the configured consumer key and private key.
 */
public class BitbucketServerOAuthService implements OAuthService<BitbucketServerAccessToken> {
  
  /**
   * Splits the credential code and the state when the OAuth flow is executed.
   */
  private static final String CODE_SEPARATOR = "<<split>>";

  @Override
  public String getAuthorizationUrl(OAuthState state) {
    
    // The oauth_token value is the request token stored as the state code by
    // createStateForAuthorizationUrl. It is appended without URL encoding.
    String apiUrl = GitCredentialsProvider.getBitbucketServerUrl();
    String authorizeEndpoint = "/plugins/servlet/oauth/authorize";
    String oauthToken = "oauth_token";
    String oauthTokenParam = oauthToken + "=" + state.getCode();
    
    return apiUrl + authorizeEndpoint + "?" + oauthTokenParam;
  }

  @Override
  public BitbucketServerAccessToken extractAccessToken(String code) {
    // The user name lookup is signed with the access token just obtained, so it must run after the
    // exchange. An IOException from either step is rethrown unchecked.
    try {
      String accessToken = getAccessToken(code);
      String userName = getUserName(accessToken);
      return new BitbucketServerAccessToken(accessToken, userName);
    } catch (IOException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
  
  
  /**
   * Gets the user name that is related to a given access token.
   * 
   * <p>
   * <strong>Note:</strong> The username is read from the 'X-AUSERNAME' response header
   * and its percent-encoded UTF-8 characters are decoded.
   * 
   * @param accessToken The access token.
   * @return The username. Supports UTF-8 characters.
   * 
   * @throws IOException 
   */
  private String getUserName(String accessToken) throws IOException {
    String userInformationUrl = BitbucketServerUrls.getUserInformationUrl();
    
    URL url = new URL(userInformationUrl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    
    // Signed with the access token and no verifier.
    OAuthAuthorizationHeader oAuthAuthorizationHeader = 
        new OAuthAuthorizationHeader("GET", 
                                     url, 
                                     GitCredentialsProvider.getBitbucketServerConsumerKey(), 
                                     GitCredentialsProvider.getBitbucketServerPrivateKey(), 
                                     accessToken, 
                                     null);
    
    String content = oAuthAuthorizationHeader.getContent();
    conn.setRequestProperty("Authorization", content);
    
    // getInputStream sends the request and throws IOException on an HTTP error status. Only the
    // response header is used and the body is never read.
    try (InputStream response = conn.getInputStream()) {
      // The username is returned in header.
      String username = conn.getHeaderField("X-AUSERNAME");
      
      // Decode back the username.
      return URLDecoder.decode(username, StandardCharsets.UTF_8.toString());
    }
  }

  @Override
  public void onAccessTokenReceived(BitbucketServerAccessToken accessToken, String sessionId, OAuthState state) {
    GitCredentialsProvider.setCredentials(sessionId, CredentialTypes.BITBUCKET_SERVER, accessToken);
  }
  
  @Override
  public void onAccessTokenRefreshed(BitbucketServerAccessToken accessToken, String sessionId) {
    GitCredentialsProvider.setCredentials(sessionId, CredentialTypes.BITBUCKET_SERVER, accessToken);
  }

  @Override
  public BitbucketServerAccessToken toAccessTokenType(String accessToken) {
    // The token may be formatted like "<userName><oxy><token>"
    int oxyIndex = accessToken.indexOf("<oxy>");
    String userName;
    if (oxyIndex != -1) {
      userName = accessToken.substring(0, oxyIndex);
      accessToken = accessToken.substring(oxyIndex + "<oxy>".length());
    } else {
      try {
        userName = getUserName(accessToken);
      } catch (IOException e) {
        throw new UnexpectedException(e.getMessage(), e);
      }
    }
    return new BitbucketServerAccessToken(accessToken, userName);
  }
  
  /**
   * Gets the unauthorized request token.
   * 
   * @return The unauthorized OAuth token.
   * 
   * @throws IOException
   */
  private String getUnauthorizedRequestToken() throws IOException {
    
    // Step one of the flow. No token or verifier exists yet, so the request is signed with the
    // consumer key alone.
    String apiUrl = GitCredentialsProvider.getBitbucketServerUrl();
    String requestTokenEndpoint = "/plugins/servlet/oauth/request-token";
    String url = apiUrl + requestTokenEndpoint;
    
    URL requestUrl = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    conn.setRequestMethod("POST");

    // The request is a POST with no body. All parameters travel in the Authorization header.
    conn.setDoOutput(true);

    OAuthAuthorizationHeader oAuthAuthHeader = 
        new OAuthAuthorizationHeader("POST", 
                                     requestUrl, 
                                     GitCredentialsProvider.getBitbucketServerConsumerKey(),
                                     GitCredentialsProvider.getBitbucketServerPrivateKey(), 
                                     null, 
                                     null);
    String content = oAuthAuthHeader.getContent();
    conn.addRequestProperty("Authorization", content);

    try (InputStream response = conn.getInputStream()) {
      return BitbucketServerApiResponseParser.parseOAuthToken(response);
    }
  }
  
  /**
   * Gets a new access token.
   * 
   * @param code The authorization code. 
   * @return The received access token.
   * 
   * @throws IOException
   */
  private String getAccessToken(String code) throws IOException {
    
    // The code comes from getAuthorizedCode. Example: "abc<<split>>xyz" gives verifier "abc" (the
    // callback oauth_token) and token "xyz" (the saved state code). The separator has no regex
    // metacharacters, so split matches it literally.
    String[] split = code.split(CODE_SEPARATOR);
    String verificationCode = split[0];
    String stateToken = split[1];
    
    String bitBucketApiUri  = GitCredentialsProvider.getBitbucketServerUrl();
    
    String url = bitBucketApiUri + "/plugins/servlet/oauth/access-token";
    
    URL requestUrl = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    conn.setRequestMethod("POST");
  
    conn.setDoOutput(true);

    // The exchange is signed with both the request token and the verifier.
    OAuthAuthorizationHeader oAuthAuthHeader = 
        new OAuthAuthorizationHeader("POST", 
                                     requestUrl, 
                                     GitCredentialsProvider.getBitbucketServerConsumerKey(),
                                     GitCredentialsProvider.getBitbucketServerPrivateKey(), 
                                     stateToken, 
                                     verificationCode);
    
    String content = oAuthAuthHeader.getContent();
    conn.addRequestProperty("Authorization", content);
    
    try (InputStream response = conn.getInputStream()) {
      return BitbucketServerApiResponseParser.parseOAuthToken(response);
    }
  }

  @Override
  public BitbucketServerAccessToken refreshAccessToken(BitbucketServerAccessToken accessToken) {
    // Refreshing the access token is not supported.
    return null;
  }

  @Override
  public OAuthState createStateForAuthorizationUrl(String sessionId) {
    // Each call fetches a new request token from the server. That token becomes the state code and
    // is stored in the session under Constants.OAUTH_SESS_KEY.
    try {
      // Request an unauthorized request token.
      String unauthorizedRequestToken = getUnauthorizedRequestToken();
      
      OAuthState state = new OAuthState(unauthorizedRequestToken);
      
      WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
      SessionStore sessionStore = pluginWorkspace.getSessionStore();
      
      sessionStore.put(sessionId, Constants.OAUTH_SESS_KEY, state);
      
      return state;
    } catch (IOException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
  
  
  
  /**
   * If the callback has no oauth_token parameter, the text "null" ends up before the separator.
   */
  @Override
  public String getAuthorizedCode(HttpServletRequest req, OAuthState state) {
    // Get the 'oauth_token' value received in the callback and append the state code to it,
    // both being needed to obtain the access token.
    // @see #getAccessToken(String)
    return req.getParameter("oauth_token") + CODE_SEPARATOR + state.getCode();
  }

  @Override
  public OAuthState getStateFromAuthorizationCallback(HttpServletRequest req) {
    // The state rebuilt from the callback holds the returned oauth_token. validateState requires
    // it to equal the saved request token.
    String oauthToken = req.getParameter("oauth_token");
    
    return new OAuthState(oauthToken);
  }
}
