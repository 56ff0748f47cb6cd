package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Static utility class, and it cannot be instantiated.
 */
public class RsaKeysGenerator {

  /**
   * Constructor.
   */
  private RsaKeysGenerator() {
    // Nothing.
  }
  
  /**
   * Generates an RSA key pair.
   * 
   * @return The KeyPair object containing the generated keys.
   */
  public static KeyPair generateRsaKeys() {
  
    // A missing RSA provider surfaces as an unchecked UnexpectedException.
    try {
      // Use the RSA algorithm.
      KeyPairGenerator rsaKeysGenerator = KeyPairGenerator.getInstance("RSA");
      
      // Use 2048-bit keys.
      rsaKeysGenerator.initialize(2048);
      
      // Every call returns a fresh random pair. Nothing is cached or stored.
      return rsaKeysGenerator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }

}
