/*
 * Checks that OAuthAuthorizationHeader signs a Bitbucket Server request as OAuth 1.0 RSA-SHA1
 * requires. It rebuilds the signature base string on its own and verifies the header's signature
 * against it with the matching public key. The private key is handed over as Base64 of its encoded
 * form, and the header's quoted parameters are parsed back before the URL's query parameters are
 * added.
 */
package com.valtevik.examples.bitbucketserver.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The RSA-SHA1 signature of the Bitbucket Server OAuth 1.0 header.
 */
class OAuthAuthorizationHeaderTest {

  /**
   * Percent-encodes as OAuth 1.0 requires: URLEncoder writes a space as +, leaves * bare and
   * encodes ~, so these become %20, %2A and ~ again; for example, consumer key becomes
   * consumer%20key.
   */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  @Test
  void signatureVerifiesOverTheSignatureBaseString() throws Exception {
    KeyPair keys = RsaKeysGenerator.generateRsaKeys();
    assertEquals(2048, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
    String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
    URL url = new URL("http://localhost:7990/rest/api/1.0/projects?limit=5&start=0");

    String header = new OAuthAuthorizationHeader("GET", url, "consumer key", privateKey, "tok", null).getContent();

    assertTrue(header.startsWith("OAuth "), header);
    // A TreeMap keeps parameters sorted by name, which is the order the normalized string needs.
    Map<String, String> params = new TreeMap<>();
    // Splits name="value" pairs at commas and at the first =, then strips the quotes and
    // URL-decodes the value; this works only while no value holds a comma.
    for (String param : header.substring("OAuth ".length()).split(",")) {
      String[] nameValue = param.split("=", 2);
      params.put(nameValue[0], URLDecoder.decode(nameValue[1].replace("\"", ""), StandardCharsets.UTF_8));
    }
    assertEquals("consumer key", params.get("oauth_consumer_key"));
    assertEquals("tok", params.get("oauth_token"));
    // The signature is removed because the base string covers every parameter except the signature
    // itself.
    byte[] signature = Base64.getDecoder().decode(params.remove("oauth_signature"));
    // The URL's query parameters belong to the base string too, sorted together with the oauth
    // ones.
    params.put("limit", "5");
    params.put("start", "0");
    String normalized = params.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
        .collect(Collectors.joining("&"));
    // The base string joins with & the method, the encoded URL without its query and the encoded
    // normalized parameters, so the parameter string ends up encoded twice in total.
    String baseString = "GET&" + encode("http://localhost:7990/rest/api/1.0/projects") + "&" + encode(normalized);

    // SHA1withRSA is the Java name for the RSA-SHA1 method.
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(keys.getPublic());
    verifier.update(baseString.getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(signature));
  }
}
