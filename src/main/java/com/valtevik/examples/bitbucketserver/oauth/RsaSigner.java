package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Signs texts with RSA-SHA1.
 */
public class RsaSigner {

  private RsaSigner() {}

  /**
   * @param text The text to sign.
   * @param privateKey The RSA private key, as Base64 of its PKCS#8 encoding.
   * @return The signature, in Base64.
   */
  public static String sign(String text, String privateKey) {
    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
      signature.update(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(signature.sign());
    } catch (GeneralSecurityException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
}
