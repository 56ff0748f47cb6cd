package com.valtevik.examples.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts strings with an AES key of its own, made when the cipher is made.
 */
public class Cipher {

  /**
   * The length of the random IV before each encrypted text.
   */
  private static final int IV_LENGTH = 12;

  /**
   * The key.
   */
  private final SecretKey key;

  /**
   * Random IVs.
   */
  private final SecureRandom random = new SecureRandom();

  /**
   * Constructor: makes the key.
   */
  public Cipher() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(128);
      key = generator.generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param text The text, or null.
   * @return The encrypted text in Base64, or null for null.
   */
  public String encrypt(String text) {
    if (text == null) {
      return null;
    }
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    byte[] encrypted = run(javax.crypto.Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length)
        .put(iv).put(encrypted).array());
  }

  /**
   * @param text A text that {@link #encrypt(String)} gave, or null.
   * @return The plain text, or null for null.
   */
  public String decrypt(String text) {
    if (text == null) {
      return null;
    }
    byte[] bytes = Base64.getDecoder().decode(text);
    byte[] iv = new byte[IV_LENGTH];
    System.arraycopy(bytes, 0, iv, 0, IV_LENGTH);
    byte[] encrypted = new byte[bytes.length - IV_LENGTH];
    System.arraycopy(bytes, IV_LENGTH, encrypted, 0, encrypted.length);
    return new String(run(javax.crypto.Cipher.DECRYPT_MODE, iv, encrypted), StandardCharsets.UTF_8);
  }

  /**
   * Runs AES/GCM.
   * 
   * @param mode Encrypt or decrypt.
   * @param iv The IV.
   * @param input The input.
   * @return The output.
   */
  private byte[] run(int mode, byte[] iv, byte[] input) {
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, new GCMParameterSpec(128, iv));
      return cipher.doFinal(input);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
