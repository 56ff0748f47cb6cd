package com.valtevik.examples.gitlab;

import com.valtevik.examples.common.Cipher;

/**
 * The access token from Gitlab.
 */
public class GitlabAccessToken {

  /**
   * The access token.
   */
  private String accessToken;

  /**
   * The refresh token.
   */
  private String refreshToken;

  /**
   * The cipher.
   */
  private Cipher cipher;

  /**
   * Constructor.
   * 
   * @param accessToken  The access token, stored encrypted.
   * @param refreshToken The refresh token, stored encrypted.
   * @param cipher       The cipher used for encryption and decryption.
   */
  public GitlabAccessToken(String accessToken, String refreshToken, Cipher cipher) {
    // Both tokens are stored only in encrypted form, using the same cipher that later decrypts
    // them.
    this.accessToken = cipher.encrypt(accessToken);
    this.refreshToken = cipher.encrypt(refreshToken);
    this.cipher = cipher;
  }

  /**
   * @return The decrypted access token.
   */
  public String getAccessToken() {
    // Decrypts on each call; no plain copy is kept in a field.
    return cipher.decrypt(accessToken);
  }

  /**
   * @return The decrypted refresh token.
   */
  public String getRefreshToken() {
    return cipher.decrypt(refreshToken);
  }

  /**
   * @return The decrypted access token.
   */
  @Override
  public String toString() {
    return this.getAccessToken();
  }
}
