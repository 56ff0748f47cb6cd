/*
 * Stand-in for the host's API (the host can't be had here): only the members the plug-in calls.
 */
package ro.dalvetec.basic.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers.
 */
public class URLUtil {

  private URLUtil() {}

  /**
   * Encodes like JavaScript's encodeURIComponent.
   *
   * @param value The text.
   * @return The encoded text.
   */
  public static String encodeURIComponent(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
        .replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
  }

  /**
   * @param url A URL.
   * @return The URL without its user info.
   * @throws MalformedURLException When the text is no URL.
   */
  public static URL clearUserInfo(String url) throws MalformedURLException {
    URL parsed = new URL(url);
    if (parsed.getUserInfo() == null) {
      return parsed;
    }
    return new URL(url.replaceFirst("//[^/@]*@", "//"));
  }
}
