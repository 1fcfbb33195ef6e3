package com.obvavik.common.util;

/**
 * Rules shared by URLs and URIs.
 */
public final class Rules {

  private Rules() {}

  /**
   * @return the default port of the scheme (80 for http, 443 for https), -1 if unknown.
   */
  public static int getDefaultPort(String scheme) {
    return switch (scheme.toLowerCase()) {
      case "http" -> 80;
      case "https" -> 443;
      default -> -1;
    };
  }

}
