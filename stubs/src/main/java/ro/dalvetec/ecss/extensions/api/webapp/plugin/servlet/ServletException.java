/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.ecss.extensions.api.webapp.plugin.servlet;

/**
 * A servlet failure.
 */
public class ServletException extends Exception {

  private static final long serialVersionUID = 1L;
}
