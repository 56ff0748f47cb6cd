/*
 * Starts the stand-ins of this folder together: the provider stand-in, then the host stand-in with the plug-in.
 */
package stubs;

import stubs.host.HostServer;
import stubs.providers.ProviderServer;

/**
 * The start command's main class.
 */
public class Start {

  private Start() {}

  /**
   * @param args The provider stand-in's settings file, then the host stand-in's options file.
   * @throws Exception When either can't start.
   */
  public static void main(String[] args) throws Exception {
    ProviderServer.main(new String[] {args[0]});
    HostServer.main(new String[] {args[1]});
  }
}
