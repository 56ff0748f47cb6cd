package com.valtevik.examples.github.apiclient;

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
 * Reads files through the GitHub REST API (v3).
 */
public class GitHubV3Api implements WebAuthorGitApi {

  /**
   * The API URL.
   */
  private final String apiUrl;

  /**
   * The access token.
   */
  private final String accessToken;

  /**
   * Constructor.
   * 
   * @param apiUrl The API URL.
   * @param accessToken The access token.
   */
  public GitHubV3Api(String apiUrl, String accessToken) {
    this.apiUrl = apiUrl;
    this.accessToken = accessToken;
  }

  /**
   * Reads the raw content of a file from the repository's contents.
   */
  @Override
  public InputStream read(RepositoryLocation location) throws NotAuthorizedException, NotFoundException {
    String repoPath = URI.create(location.getRepositoryUri()).getPath().replaceFirst("\\.git$", "");
    try {
      URL url = new URL(apiUrl + "/repos" + repoPath + "/contents/" + location.getPath()
          + "?ref=" + URLUtil.encodeURIComponent(location.getBranch()));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestProperty("Authorization", "token " + accessToken);
      conn.setRequestProperty("Accept", "application/vnd.github.v3.raw");
      return GitUtil.readResponse(conn, location);
    } catch (IOException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
}
