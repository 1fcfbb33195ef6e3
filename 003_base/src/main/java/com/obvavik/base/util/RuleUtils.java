package com.obvavik.base.util;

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

}
