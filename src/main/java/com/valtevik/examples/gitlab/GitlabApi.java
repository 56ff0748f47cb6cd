package com.valtevik.examples.gitlab;

import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.git.GitAccess;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.UserInformation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApi;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import ro.dalvetec.net.protocol.http.HttpExceptionWithDetails;

/**
 * GitLab access: the user from the GitLab REST API, files over Git.
 */
public class GitlabApi implements WebAuthorGitApi {

  /**
   * <code>true</code> for an on-premise GitLab.
   */
  private final boolean isOnPremise;

  /**
   * The GitLab URL.
   */
  private final String urlPrefix;

  /**
   * Git access with the session's credentials.
   */
  private final GitAccess gitAccess;

  /**
   * The session id.
   */
  private final String sessionId;

  /**
   * Constructor.
   * 
   * @param isOnPremise <code>true</code> for an on-premise GitLab.
   * @param urlPrefix The GitLab URL.
   * @param gitAccess Git access with the session's credentials.
   * @param sessionId The session id.
   */
  public GitlabApi(boolean isOnPremise, String urlPrefix, GitAccess gitAccess, String sessionId) {
    this.isOnPremise = isOnPremise;
    this.urlPrefix = urlPrefix;
    this.gitAccess = gitAccess;
    this.sessionId = sessionId;
  }

  /**
   * Reads the user of the session's token; a refused token is refreshed once.
   */
  @Override
  public UserInformation getUserInformation() throws NotAuthorizedException, IOException {
    GitlabOAuthService oAuthService = isOnPremise ? new GitlabEnterpriseOAuthService() : new GitlabCloudOAuthService();
    GitlabAccessToken accessToken =
        (GitlabAccessToken) GitCredentialsProvider.getAccessToken(sessionId, oAuthService.getCredentialsType());
    UserInformation[] userInformation = new UserInformation[1];
    oAuthService.tryAccess(sessionId, accessToken, token -> {
      HttpURLConnection conn = (HttpURLConnection) new URL(urlPrefix + "/api/v4/user").openConnection();
      conn.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
      int status = conn.getResponseCode();
      if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
        throw new HttpExceptionWithDetails(status, conn.getResponseMessage());
      }
      try (InputStream in = conn.getInputStream()) {
        Map<String, Object> user = GitUtil.parseJSON(GitUtil.utf8InputStreamToString(in));
        userInformation[0] = new UserInformation(
            String.valueOf(user.get("id")), (String) user.get("name"), (String) user.get("email"));
      }
    });
    return userInformation[0];
  }

  @Override
  public InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    return gitAccess.read(location);
  }
}
