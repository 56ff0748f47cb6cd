package com.valtevik.examples.common;

import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Helpers shared by the Git jobs.
 */
public class Functions {

  private Functions() {}

  /**
   * @param repoDir The work tree of a repository.
   * @param path A path inside it.
   * @return The canonical file of that path.
   * @throws IOException When the path leads out of the work tree.
   */
  public static File canonicalFileInRepo(File repoDir, String path) throws IOException {
    File root = repoDir.getCanonicalFile();
    File file = new File(root, path).getCanonicalFile();
    if (!file.toPath().startsWith(root.toPath())) {
      throw new IOException("The path leads out of the repository: " + path);
    }
    return file;
  }

  /**
   * @param e A failure.
   * @return The HTTP status that reports it.
   */
  public static int getExceptionStatus(Exception e) {
    if (e instanceof NotAuthorizedException) {
      return HttpURLConnection.HTTP_UNAUTHORIZED;
    } else if (e instanceof NotFoundException) {
      return HttpURLConnection.HTTP_NOT_FOUND;
    }
    return HttpURLConnection.HTTP_INTERNAL_ERROR;
  }
}
