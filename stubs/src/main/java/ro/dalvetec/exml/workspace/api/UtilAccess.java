/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.exml.workspace.api;

/**
 * Utility functions of the host.
 */
public interface UtilAccess {

  /**
   * @param toEncrypt The text to encrypt, or null.
   * @return The encrypted text, or null for null.
   */
  String encrypt(String toEncrypt);

  /**
   * @param toDecrypt The text to decrypt, or null.
   * @return The decrypted text, or null for null.
   */
  String decrypt(String toDecrypt);
}
