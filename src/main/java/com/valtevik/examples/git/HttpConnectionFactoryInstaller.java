package com.valtevik.examples.git;

import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;

/**
 * Installs the JDK's HTTP connection factory for JGit's HTTP transport.
 */
public class HttpConnectionFactoryInstaller {

  /**
   * Whether the factory is installed.
   */
  private static boolean installed;

  private HttpConnectionFactoryInstaller() {}

  /**
   * Installs the factory, once.
   */
  public static synchronized void install() {
    if (!installed) {
      HttpTransport.setConnectionFactory(new JDKHttpConnectionFactory());
      installed = true;
    }
  }
}
