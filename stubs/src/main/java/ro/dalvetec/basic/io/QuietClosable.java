/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.basic.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams whose close() never fails.
 */
public class QuietClosable {

  private QuietClosable() {}

  /**
   * @param in A stream.
   * @return The same stream, with a close() that swallows its IOException.
   */
  public static InputStream from(InputStream in) {
    return new FilterInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          // Quiet.
        }
      }
    };
  }
}
