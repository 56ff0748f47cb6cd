package com.valtevik.examples.github;

import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Helpers for the REST clients.
 */
public class GitUtil {

  /**
   * Parses JSON.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private GitUtil() {}

  /**
   * @return The exception that asks the user to log in.
   */
  public static UserActionRequiredException getNotAuthorizedAndNeedLoginEx() {
    return new UserActionRequiredException(((WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace())
        .getResourceBundle().getMessage("Not_authenticated"));
  }

  /**
   * @param in A stream.
   * @param encoding Its encoding.
   * @return Its content.
   * @throws IOException I/O error.
   */
  public static String inputStreamToString(InputStream in, String encoding) throws IOException {
    return IOUtils.toString(in, encoding);
  }

  /**
   * @param in A UTF-8 stream.
   * @return Its content.
   * @throws IOException I/O error.
   */
  public static String utf8InputStreamToString(InputStream in) throws IOException {
    return inputStreamToString(in, StandardCharsets.UTF_8.name());
  }

  /**
   * @param json A JSON object.
   * @return Its members; small numbers come as Integer.
   */
  public static Map<String, Object> parseJSON(String json) {
    try {
      return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @param conn A request for the file at a location.
   * @param location The location.
   * @return The file's content.
   * @throws NotAuthorizedException When the server refuses the credentials.
   * @throws NotFoundException When the server has no such file.
   * @throws IOException I/O error.
   */
  public static InputStream readResponse(HttpURLConnection conn, RepositoryLocation location)
      throws NotAuthorizedException, NotFoundException, IOException {
    int status = conn.getResponseCode();
    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
      throw new NotAuthorizedException("The server refused the credentials: " + conn.getURL().getHost());
    } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
      throw new NotFoundException(location);
    }
    return conn.getInputStream();
  }
}
