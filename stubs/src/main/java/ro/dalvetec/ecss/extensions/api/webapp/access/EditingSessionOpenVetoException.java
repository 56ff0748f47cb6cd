/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.access;

/**
 * Refuses to open an editing session.
 */
public class EditingSessionOpenVetoException extends Exception {

  private static final long serialVersionUID = 1L;
}
