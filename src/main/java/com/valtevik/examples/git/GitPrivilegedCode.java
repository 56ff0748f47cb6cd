package com.valtevik.examples.git;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the Git work on a repository's folder.
 */
public class GitPrivilegedCode {

  private GitPrivilegedCode() {}

  /**
   * Runs an action.
   * 
   * @param directory The folder the action works in.
   * @param action The action.
   * 
   * @return What the action returns.
   * 
   * @throws FileNotFoundException When the action misses a file.
   * @throws PrivilegedActionException Wraps any other failure of the action.
   */
  public static <T> T privileged(File directory, PrivilegedExceptionAction<T> action)
      throws PrivilegedActionException, FileNotFoundException {
    try {
      return action.run();
    } catch (FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw new PrivilegedActionException(e);
    }
  }
}
