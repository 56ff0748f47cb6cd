package com.valtevik.examples.bitbucketserver;

import com.valtevik.examples.github.GitUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the answers of Bitbucket Server's OAuth endpoints.
 */
public class BitbucketServerApiResponseParser {

  private BitbucketServerApiResponseParser() {}

  /**
   * @param response A form-encoded answer, such as "oauth_token=t&amp;oauth_token_secret=s".
   * @return The oauth_token, or null when it has none.
   * @throws IOException I/O error.
   */
  public static String parseOAuthToken(InputStream response) throws IOException {
    for (String param : GitUtil.utf8InputStreamToString(response).trim().split("&")) {
      int idx = param.indexOf('=');
      if (idx > 0 && "oauth_token".equals(param.substring(0, idx))) {
        return URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }
}
