package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/**
 * URL utilities.
 */
public final class URLs {

  private URLs() {}

  /**
   * @return the URL as a string, leaving out the port when it is the default one of the scheme.
   */
  public static String asString(String scheme, String host, int port, String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    if (port > 0 && port != Rules.getDefaultPort(scheme)) {
      url.append(':').append(port);
    }
    return url.append(path).toString();
  }

}
