/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp;

/**
 * The model of a document opened in an editing session.
 */
public interface AuthorDocumentModel {

  /**
   * @return Access to the editor of the document.
   */
  AuthorAccess getAuthorAccess();

  /**
   * Access to the document's editor.
   */
  interface AuthorAccess {
    /**
     * @return The editor access.
     */
    EditorAccess getEditorAccess();
  }

  /**
   * The editor.
   */
  interface EditorAccess {
    /**
     * @return The editing context.
     */
    EditingContext getEditingContext();
  }

  /**
   * Attributes of the editing session.
   */
  interface EditingContext {
    /**
     * @param name The attribute name.
     * @return The attribute value, or null.
     */
    Object getAttribute(String name);
  }
}
