/*
 * Routes a plugin servlet's OAuth requests to an OAuthService that a subclass supplies, choosing
 * the handler by the end of the request path. GET /authzurl stores a fresh state and redirects to
 * the provider. GET /callback checks the returned state and code and hands the exchanged token to
 * the service. GET /refresh and POST /sync pass a new token on. init must run before any request,
 * since it compiles the route patterns and fetches the service once. A GET with no matching route
 * or a null service gets 404, as does a POST to any path other than /sync.
 */
package com.valtevik.examples.oauther;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

public abstract class OAuthServiceDispatcher<AccessTokenType> extends ServletPluginExtension {

  private static final Logger log = LoggerFactory.getLogger(OAuthServiceDispatcher.class);
  /**
   * The serialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * OAuth service.
   */
  private OAuthService<AccessTokenType> oAuthService;
  /**
   * Patterns used to parse the request path.
   */
  private Pattern callbackPattern;
  private Pattern authzUrlPattern;
  private Pattern refreshPattern;
  private Pattern syncWithClientPattern;
  
  @Override
  public final void init() throws ServletException {
    // Each pattern is matched with find against the path info, so only its tail counts:
    // "/x/authzurl" matches but "/authzurl/" does not; only the callback pattern allows a trailing
    // slash.
    callbackPattern = Pattern.compile("/callback/?$");
    authzUrlPattern = Pattern.compile("/authzurl$");
    refreshPattern = Pattern.compile("/refresh$");
    syncWithClientPattern = Pattern.compile("/sync$");
    // May return null; each handler then skips its work, and GET answers 404.
    oAuthService = getOAuthService();
  }
  
  @Override
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1.
      resp.setHeader("Pragma", "no-cache"); // HTTP 1.0.
      resp.setHeader("Expires", "0"); // Proxies.
      // super.service dispatches by HTTP method to doGet or doPost; the no-cache headers are set
      // first so they reach every route.
      super.service(req, resp);
    } catch (Throwable e) {
      // Any failure, including a null path info that makes the matcher throw, ends as a logged 500
      // instead of propagating.
      log.error("Unexpected error in OAuthServiceDispatcher", e);
      resp.setStatus(500);
    }
  }
  
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestPath = req.getPathInfo();
    
    if (syncWithClientPattern.matcher(requestPath).find()) {
      if (oAuthService != null) {
        try (Scanner s = new Scanner(req.getInputStream(), "UTF-8")) {
          // The \A delimiter matches only at the start of input, so the first token is the whole
          // body; an empty body yields null and nothing is passed on.
          String accessToken = s.useDelimiter("\\A").hasNext() ? s.next() : null;
          if (accessToken != null) {
            AccessTokenType accessTokenObj = oAuthService.toAccessTokenType(accessToken);

            String sessionId = req.getSession().getId();
            // The raw body is converted by the service and reported as a refreshed token for the
            // caller's session.
            oAuthService.onAccessTokenRefreshed(accessTokenObj, sessionId);
          }
        }
      }
    } else {
      resp.setStatus(404);
    }
  }

  @SuppressWarnings("boxing")
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestPath = req.getPathInfo();
    
    if (callbackPattern.matcher(requestPath).find()) {
      // OAuth callback request.
      if (oAuthService != null) {
        // Reading the stored state also removes it, so a state serves one callback only; a
        // replayed callback finds null and gets 400.
        OAuthState savedState = getStoredState(req.getSession().getId());
        OAuthState receivedState = oAuthService.getStateFromAuthorizationCallback(req);
        
        // Both checks run before the branch so that each failure is logged.
        boolean validState = validateState(savedState, receivedState);
        String code = oAuthService.getAuthorizedCode(req, savedState);
        boolean validCode = validateCode(code);
        if (validState && validCode) {
          String sessionId = req.getSession().getId();
          oAuthService.onAccessTokenReceived(oAuthService.extractAccessToken(code), sessionId, savedState);
          // savedState is non-null here because validState passed. An authentication state, marked
          // by its suffix, redirects two levels up to the app page; otherwise the response is a
          // page whose inline script closes its own window, under a policy that allows only inline
          // script.
          if (savedState.isForAuthentication()){
            resp.sendRedirect("../../app/authenticate.html");
          } else {
            resp.setHeader("Content-Type", "text/html");
            resp.setHeader("Content-Security-Policy", "default-src 'none'; script-src 'unsafe-inline';");
            resp.getWriter().write(
                "<!DOCTYPE html>\n" + 
                "<html lang=\"en\"><head><meta charset=\"UTF-8\"><title>t</title><script>window.open('', '_self').close();</script></head></html>");
          }
        } else {
          resp.setStatus(400);
        }
        // Ends a handled callback so it does not fall through to the 404 below.
        return;
      }
    } else if (authzUrlPattern.matcher(requestPath).find()) {
      if (oAuthService != null) {
        // OAuth authorization URL request.
        OAuthState state = oAuthService.createStateForAuthorizationUrl(req.getSession().getId());
        resp.sendRedirect(oAuthService.getAuthorizationUrl(state));
        return;
      }
    } else if (refreshPattern.matcher(requestPath).find()) {
      // Refresh token request.
      if (oAuthService != null) {
        // The subclass decides how the refresh token is read from the request and exchanged.
        AccessTokenType refreshedAccessToken = refreshAccessToken(req, oAuthService);
        String sessionId = req.getSession().getId();
        oAuthService.onAccessTokenRefreshed(refreshedAccessToken, sessionId);
        return;
      }
    }
    resp.setStatus(404);
  }
  
  /**
   * Validate if the saved oauth state is present and is the same as the state sent by the authentication server.
   * 
   * @param savedState Value saved when the authentication URL was sent.
   * @param receivedState Value received from the authentication server.
   * 
   * @return <code>true</code> if the state validation is OK.
   */
  public boolean validateState(OAuthState savedState, OAuthState receivedState) {
    // Comparison uses the Lombok equality on the state code, so a callback with no state parameter
    // builds a state with a null code and fails.
    boolean ok = true;
    if (savedState == null) {
      log.error("Saved state is null during oauth callback");
      ok = false;
    } else {
      if (!savedState.equals(receivedState)) {
        log.error("Saved state differs from request state during oauth callback");
        ok = false;
      }
    }
    return ok;
  }

  /**
   * Obtains saved state and deletes it from the session store.
   * 
   * @param sessionId The session id.
   * @return the saved state or <code>null</code>.
   */
  private OAuthState getStoredState(String sessionId) {
    WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    SessionStore sessionStore = pluginWorkspace.getSessionStore();
    OAuthState savedState = (OAuthState) sessionStore.get(sessionId, Constants.OAUTH_SESS_KEY);
    // The entry is removed even when get returned null.
    sessionStore.remove(sessionId, Constants.OAUTH_SESS_KEY);
    return savedState;
  }
  
  /**
   * Validate if the received code is present.
   * @param code Code received from the authentication server.
   * @return <code>true</code> if the code is not null or empty.
   */
  private boolean validateCode(String code) {
    boolean ok = true;
    // Example: a callback with "?code=" gives an empty string and fails like a missing code.
    if (code == null || code.isEmpty()) {
      log.error("Code is null or empty during oauth callback");
      ok = false;
    }
    return ok;
  }

  protected abstract AccessTokenType refreshAccessToken(
          HttpServletRequest req,
          OAuthService<AccessTokenType> oAuthService);
  
  @Override
  public String getPath() {
    // Throws for every call.
    throw new UnsupportedOperationException();
  }

  /**
   * Called once, from init.
   */
  protected abstract OAuthService<AccessTokenType> getOAuthService(); 

}
