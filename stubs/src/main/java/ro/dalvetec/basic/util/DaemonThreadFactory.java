/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.basic.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads.
 */
public class DaemonThreadFactory {

  private DaemonThreadFactory() {}

  /**
   * @return A factory of daemon threads.
   */
  public static ThreadFactory defaultThreadFactory() {
    return runnable -> {
      Thread thread = Executors.defaultThreadFactory().newThread(runnable);
      thread.setDaemon(true);
      return thread;
    };
  }
}
