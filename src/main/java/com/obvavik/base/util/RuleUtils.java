package com.obvavik.base.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Utilities for the rules applied to requests.
 */
public final class RuleUtils {

  private RuleUtils() {}

  private static final Pattern JSESSIONID = Pattern.compile(";jsessionid=[^?#/;]*", Pattern.CASE_INSENSITIVE);

  private static final Pattern PASSWORD = Pattern.compile("([?&]password=)[^&#]*", Pattern.CASE_INSENSITIVE);

  /**
   * Removes what must not be logged from a URL: the session id path parameter and the value of a
   * password parameter.
   *
   * @param url the URL or path, e.g. "/ps/ui/x.html;jsessionid=A1?password=secret"
   *
   * @return the URL without them, e.g. "/ps/ui/x.html?password=***"
   */
  public static String removePasswordJsessionid(String url) {
    String safe = JSESSIONID.matcher(url).replaceAll("");
    return PASSWORD.matcher(safe).replaceAll("$1***");
  }

  /**
   * Percent-encodes each segment of a file path as UTF-8, as the paths of URIs are stored; the
   * slashes and the characters allowed in a path segment stay.
   *
   * @param path a decoded path, e.g. "/ps/docs/annual report é.pdf"
   *
   * @return the encoded path, e.g. "/ps/docs/annual%20report%20%C3%A9.pdf"
   */
  public static String urlEncodeFilepath(String path) {
    StringBuilder encoded = new StringBuilder(path.length());
    for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if (c < 0x80 && (Character.isLetterOrDigit(c) || "/-._~!$&'()*+,;=:@".indexOf(c) >= 0)) {
        encoded.append(c);
      } else {
        encoded.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return encoded.toString();
  }

}
