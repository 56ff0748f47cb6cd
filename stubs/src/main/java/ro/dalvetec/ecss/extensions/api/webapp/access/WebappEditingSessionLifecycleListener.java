/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.access;

import java.net.URL;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;

/**
 * Told by the host about the editing sessions it opens. Every method does nothing by default.
 */
public abstract class WebappEditingSessionLifecycleListener {

  /**
   * Called on the thread that opens the session, before the document loads.
   *
   * @param editingSessionId The editing session id.
   * @param licenseeId The licensee id.
   * @param systemId The document URL.
   * @param options The session options.
   * @throws EditingSessionOpenVetoException To refuse the session.
   */
  public void editingSessionAboutToBeStarted(String editingSessionId, String licenseeId, URL systemId,
      Map<String, Object> options) throws EditingSessionOpenVetoException {
  }

  /**
   * Called once the session started.
   *
   * @param editingSessionId The editing session id.
   * @param documentModel The document model.
   */
  public void editingSessionStarted(String editingSessionId, AuthorDocumentModel documentModel) {
  }

  /**
   * Called when the session failed to start.
   *
   * @param editingSessionId The editing session id.
   * @param licenseeId The licensee id.
   * @param systemId The document URL.
   * @param options The session options.
   */
  public void editingSessionFailedToStart(String editingSessionId, String licenseeId, URL systemId,
      Map<String, Object> options) {
  }
}
