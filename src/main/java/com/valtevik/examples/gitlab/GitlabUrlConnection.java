/*
 * Serves a GitLab repository file through the URLConnection interface. Reads, writes and folder
 * listings go through the GitlabApi rather than the delegate connection. Each operation first
 * passes the location through RESTGitAccess.submodulesResolver together with the same API, then
 * maps the API's exceptions onto the IOException types callers of a URL connection expect.
 */
package com.valtevik.examples.gitlab;

import com.valtevik.examples.common.BaseUrlConnection;
import com.valtevik.examples.git.RESTGitAccess;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.webauthorgitapi.RepositoryLocation;
import com.valtevik.examples.webauthorgitapi.exceptions.NotAuthorizedException;
import com.valtevik.examples.webauthorgitapi.exceptions.NotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;

import ro.dalvetec.net.protocol.FolderEntryDescriptor;

public class GitlabUrlConnection extends BaseUrlConnection {
  /**
   * Backing API.
   */
  private GitlabApi gitlabApi;
  
  /**
   * The location.
   */
  private RepositoryLocation location;

  /**
   * @param location The location.
   * @param delegateConnection The delegate connection.
   * @param gitlabApi Backing API.
   */
  public GitlabUrlConnection(RepositoryLocation location, URLConnection delegateConnection, GitlabApi gitlabApi) {
    super(delegateConnection);
    this.location = location;
    this.gitlabApi = gitlabApi;
  }
  
  @Override
  public InputStream getInputStream() throws IOException {
    try {
      RepositoryLocation repoLocation = RESTGitAccess.submodulesResolver.resolveSubmodule(location, gitlabApi);
      return gitlabApi.read(repoLocation);
    } catch (NotAuthorizedException e) {
      // A refused read is turned into the exception from getNotAuthorizedAndNeedLoginEx, while a
      // missing file becomes FileNotFoundException, the usual URLConnection signal for an absent
      // resource.
      throw GitUtil.getNotAuthorizedAndNeedLoginEx();
    } catch (NotFoundException e) {
      throw new FileNotFoundException(e.getMessage());
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // Bytes are buffered in memory and sent as one writeFile call only when the stream is closed.
    // Nothing is written if the stream is never closed, and each close writes again.
    return new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        try {
          RepositoryLocation repoLocation = RESTGitAccess.submodulesResolver.resolveSubmodule(location, gitlabApi);
          gitlabApi.writeFile(repoLocation, this.toByteArray());
        } catch (NotAuthorizedException e) {
          // A refused write uses getNotAuthorizedAndNoLoginEx, unlike reads and listings, which
          // use the need-login variant.
          throw GitUtil.getNotAuthorizedAndNoLoginEx();
        }
      }
    };
  }

  /**
   * @return Children descriptors, for folder expansion.
   * @throws IOException When communication fails.
   */
  public List<FolderEntryDescriptor> listFolder() throws IOException {
    try {
      RepositoryLocation repoLocation = RESTGitAccess.submodulesResolver.resolveSubmodule(location, gitlabApi);
      List<FolderEntryDescriptor> filesList = gitlabApi.listFiles(repoLocation);
      
      return filesList;
    } catch (NotAuthorizedException e) {
      // A refused listing maps to the same need-login exception as reads.
      throw GitUtil.getNotAuthorizedAndNeedLoginEx();
    }
  }
}
