package com.valtevik.examples.bitbucketserver.oauth;

import com.valtevik.examples.webauthorgitapi.exceptions.UnexpectedException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the OAuth 1.0 Authorization header value, signed with RSA-SHA1. The nonce is fixed per
 * instance and the timestamp is refreshed on every getContent call, so each request needs its own
 * instance.
 */
public class OAuthAuthorizationHeader {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(OAuthAuthorizationHeader.class);
  
  /**
   * Consumer key parameter.
   */
  private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
  
  /**
   * Nonce - random value used once.
   */
  private static final String OAUTH_NONCE = "oauth_nonce";
  
  /**
   * Signature
   */
  private static final String OAUTH_SIGNATURE = "oauth_signature";
  
  /**
   * Signature method used.
   */
  private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
  
  /**
   * The timestamp number (in seconds).
   */
  private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
  
  /**
   * The OAuth token.
   */
  private static final String OAUTH_TOKEN = "oauth_token";
  
  /**
   * The OAuth verifier (exchanged for the access token).
   */
  private static final String OAUTH_VERIFIER = "oauth_verifier";
  
  /**
   * The OAuth version.
   */
  private static final String OAUTH_VERSION = "oauth_version";
  
  /**
   * The method used to execute the request.
   */
  private String requestMethod;
  
  /**
   * The remote endpoint.
   */
  private URL requestUrl;
  
  /**
   * The consumer key.
   */
  private String consumerKey;
  
  /**
   * Nonce - random value used once.
   */
  private String nonce;
  
  /**
   * The signature method. 
   * Currently RSA-SHA1.
   */
  private String signatureMethod;
  
  /**
   * The private key.
   */
  private String privateKey;
  
  /**
   * The Timestamp (in seconds).
   */
  private String timestamp;
  
  /**
   *  The OAuth token. 
   */
  private String token;
  
  /**
   * The OAuth verifier.
   * Used for authentication.
   */
  private String verifier;
  
  /**
   * The OAuth version.
   */
  private String version;

  /**
   * Constructor.
   * 
   * @param requestMethod The method used in HTTP request (GET/POST/PUT/DELETE).
   * @param requestUrl The remote API endpoint.
   * @param consumerKey The consumer key.
   * @param privateKey The application private key.
   * @param token The OAuth token or <code>null</code>.
   * @param verifier The OAuth verifier or <code>null</code>.
   */
  public OAuthAuthorizationHeader(String requestMethod, 
      URL requestUrl, 
      String consumerKey,
      String privateKey, 
      String token, 
      String verifier) {
    
    this.requestMethod = requestMethod;
    this.requestUrl = requestUrl;
    this.consumerKey = consumerKey;
    // Generated once, so two requests sharing this instance would send the same nonce.
    nonce = getNonce();
    signatureMethod = "RSA-SHA1";
    this.privateKey = privateKey;
    this.token = token;
    this.verifier = verifier;
    version = "1.0";
  }
  
  /**
   * Gets the content of the authorization header.
   * 
   * @return The content.
   */
  public String getContent() {
    /*
      OAuth oauth_consumer_key="6his09ue",
          oauth_nonce="kllo9940pd9333jh",
          oauth_signature="LjCX2DMP7O+rDy8gi6q7NYih9Q8%3D",
          oauth_signature_method="RSA-SHA1",
          oauth_timestamp="1191242096",
          oauth_token="Nlfh940Nsg",
          oauth_verifier="uvni6766236hwjd",
          oauth_version="1.0"
     */
    
    StringBuilder autorizationHeader = new StringBuilder("OAuth ");
    
    appendToHeader(autorizationHeader, OAUTH_CONSUMER_KEY, consumerKey);
    appendToHeader(autorizationHeader, OAUTH_NONCE, nonce);
    // The timestamp is part of the signed string, so it must be set before generateStringToSign
    // runs.
    timestamp = getTimestamp();
    String stringToSign = generateStringToSign();
    // The signed parameters exclude oauth_signature itself. The order of parameters in the header
    // does not affect the signature, because the signed string sorts them.
    String signature = RsaSigner.sign(stringToSign, privateKey);
    appendToHeader(autorizationHeader, OAUTH_SIGNATURE, signature);
    appendToHeader(autorizationHeader, OAUTH_SIGNATURE_METHOD, signatureMethod);
    appendToHeader(autorizationHeader, OAUTH_TIMESTAMP, timestamp);
    // Null token or verifier values are skipped, so the request-token header carries neither.
    appendToHeader(autorizationHeader, OAUTH_TOKEN, token);
    appendToHeader(autorizationHeader, OAUTH_VERIFIER, verifier);
    appendToHeader(autorizationHeader, OAUTH_VERSION, version);
    
    // Remove the last comma.
    autorizationHeader.deleteCharAt(autorizationHeader.length() - 1);
    
    String authHeaderString = autorizationHeader.toString();
    
    if (log.isDebugEnabled()) {
      // Only the method and path are logged, never the header or the keys.
      log.debug("[BB-Server Auth Header] created for: {} {}", requestMethod, requestUrl.getPath());
    }
    
    return authHeaderString;
  }
  
  
  /**
   * Generates the string that will be signed.
   * 
   * Creates a string containing the following elements:
   * <ol>
   *  <li>HTTP method (GET/POST) - uppercase</li>
   *  <li>
   *    The URL endpoint which includes scheme, host and path (etc: https://bitbucket.org/xyz). 
   *    <strong>Does not include query parameters !</strong>
   *  </li>
   *  <li>The OAuth and query parameters (as '&'-separated name=value pairs)</li>
   * </ol>
   */
  private String generateStringToSign() {
    // The TreeMap orders entries by encoded name, which gives the sorted parameter order that goes
    // into the signed string.
    Map<String, String> parameters = new TreeMap<String, String>();
    
    putToMap(parameters, OAUTH_CONSUMER_KEY, consumerKey);
    putToMap(parameters, OAUTH_NONCE, nonce);
    putToMap(parameters, OAUTH_SIGNATURE_METHOD, signatureMethod);
    putToMap(parameters, OAUTH_TIMESTAMP, timestamp);
    putToMap(parameters, OAUTH_TOKEN, token);
    putToMap(parameters, OAUTH_VERIFIER, verifier);
    putToMap(parameters, OAUTH_VERSION, version);
    
    String query = requestUrl.getQuery();
    if (query != null && !query.isEmpty()) {
      // Query parameters are inserted as they appear in the URL, without re-encoding. A repeated
      // name keeps the last value.
      String[] queryParams = query.split("&");
      
      for (String queryParam : queryParams) {
        int idx = queryParam.indexOf('=');
        
        // We assume we will not have two parameters with the same name.
        parameters.put(queryParam.substring(0, idx), queryParam.substring(idx + 1));
      }
    }
    
    // The entries are joined as name=value pairs separated by '&'. Example:
    // "oauth_nonce=1f&oauth_token=t".
    StringBuilder normalizedParams = new StringBuilder();
    boolean first = true;
    for (Map.Entry<String, String> param : parameters.entrySet()) {
      if (first) {
        first = false;
      } else {
        normalizedParams.append("&");
      }
      
      normalizedParams.append(param.getKey()).append("=").append(param.getValue());
    }
    
    String normalizedParameters = normalizedParams.toString();
    
    // Normalize the request endpoint.
    int port = requestUrl.getPort();
    // An unset port (-1) is omitted, but an explicit one is kept. Query and fragment are dropped.
    String normalizedRequestUrl = requestUrl.getProtocol() + "://" + requestUrl.getHost() 
                                 + (port == -1 ? "" : ":" + port) + requestUrl.getPath();
    
    StringBuilder stringToSign = new StringBuilder();
    
    // Each part is encoded again, so '&' and '=' inside the parameters become %26 and %3D. Only
    // the two '&' separators added here stay raw.
    stringToSign.append(encode(requestMethod)).append("&");
    stringToSign.append(encode(normalizedRequestUrl)).append("&");
    stringToSign.append(encode(normalizedParameters));
    
    return stringToSign.toString();
  }
  
  /**
   * Puts a key-value pair to a map.
   * 
   * @param map The map.
   * @param key The key.
   * @param value The value.
   */
  private void putToMap(Map<String, String> map, String key, String value) {
    // Null values are left out, the same way appendToHeader leaves them out of the header.
    if (value != null) {
      map.put(encode(key), encode(value));
    }
  }
  
  /**
   * Appends the name-value entry to the authorization header:
   * 
   * <pre>
   *   Authorization: OAuth oauth_consumer_key="...",...,oauth_version="1.0"
   * </pre>
   * 
   * @param authorizationHeader The authorization header builder.
   * @param name The parameter name.
   * @param value The parameter value.
   */
  private void appendToHeader(StringBuilder authorizationHeader, String name, String value) {
    if (value != null) {
      authorizationHeader
        .append(encode(name)).append("=\"")
        .append(encode(value)).append("\",");
    }
  }
  
  /**
   * Encode a value.
   * 
   * @param value The value to encode.
   * @return The encoded value. The encoding is made with UTF-8.
   */
  private String encode(String value) {
    try {
      // URLEncoder turns a space into '+', and that '+' is replaced here. Example: "a b" becomes
      // "a%20b", while a literal '+' is already "%2B".
      return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new UnexpectedException(e.getMessage(), e);
    }
  }
  
  /**
   * Generates the timestamp in seconds.
   * 
   * @return The timestamp in seconds.
   */
  private String getTimestamp() {
    // Whole seconds since the epoch, truncated.
    return Long.toString(System.currentTimeMillis() / 1000);
  }

  /**
   * This value should be a random string. The value is used to prevent replay attacks.
   * 
   * @return The generated nonce.
   */
  private String getNonce() {
    // The result is the hex form of a non-negative long. Clamping at -Long.MAX_VALUE keeps out
    // Long.MIN_VALUE, whose Math.abs would stay negative.
    return Long.toHexString(Math.abs(Math.max(new SecureRandom().nextLong(), -Long.MAX_VALUE)));
  }
}
