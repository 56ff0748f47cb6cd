package com.valtevik.examples.authflow;

import com.valtevik.examples.oauther.OAuthServiceDispatcher;

import java.io.IOException;

import ro.dalvetec.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * Servlet of an OAuth flow: it hands its work to the dispatcher that the subclass sets before
 * calling {@link #init()}.
 *
 * @param <T> The access token type.
 */
public abstract class GitOauthServlet<T> extends ServletPluginExtension {

  /**
   * The dispatcher that serves the requests.
   */
  protected OAuthServiceDispatcher<T> dispatcher;

  @Override
  public void init() throws ServletException {
    dispatcher.init();
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    dispatcher.service(req, resp);
  }
}
