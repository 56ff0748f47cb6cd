/*
 * Reads one file of a repository through Bitbucket Server's raw-file REST endpoint. The URL is
 * built from the configured server URL, the last two path segments of the repository URI, the file
 * path and the branch. The GET is signed with an OAuth 1.0 header made from the configured
 * consumer key, the configured private key and this session's access token. GitUtil.readResponse
 * then turns the answer into a stream, and any I/O failure comes out as UnexpectedException.
 */
package com.valtevik.examples.bitbucketserver;

import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.bitbucketserver.oauth.OAuthAuthorizationHeader;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.WebAuthorGitApi;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;
import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Reads files through Bitbucket Server's REST API, with requests signed by OAuth 1.0.
 */
public class BitbucketServerApi implements WebAuthorGitApi {

  /**
   * The access token.
   */
  private final BitbucketServerAccessToken accessToken;

  /**
   * Constructor.
   * 
   * @param accessToken The access token.
   */
  public BitbucketServerApi(BitbucketServerAccessToken accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * Reads the raw file of a repository whose URI ends in /PROJECT/repo(.git).
   */
  @Override
  public InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    String[] segments = URI.create(location.getRepositoryUri()).getPath().replaceFirst("\\.git$", "").split("/");
    String project = segments[segments.length - 2];
    String repo = segments[segments.length - 1];
    try {
      // Only the branch is encoded; project, repo and path are appended as they stand.
      URL url = new URL(GitCredentialsProvider.getBitbucketServerUrl() + "/rest/api/1.0/projects/" + project
          + "/repos/" + repo + "/raw/" + location.getPath() + "?at=" + URLUtil.encodeURIComponent(location.getBranch()));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // The header is computed from this same URL and method, so the request that is sent matches
      // what was signed.
      conn.setRequestProperty("Authorization", new OAuthAuthorizationHeader("GET", url,
          GitCredentialsProvider.getBitbucketServerConsumerKey(), GitCredentialsProvider.getBitbucketServerPrivateKey(),
          accessToken.getAccessToken(), null).getContent());
      return GitUtil.readResponse(conn, location);
    } catch (IOException e) {
      // A malformed URL is an IOException too, so it is reported here as well.
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
}
