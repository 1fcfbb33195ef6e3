package com.obvavik.common.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Conditional requests and response headers for HTTP entities.
 */
public final class HttpRequests {

  private HttpRequests() {}

  /**
   * Checks the conditional headers of the request (If-None-Match, If-Modified-Since) against the
   * entity and answers 304 when the client already has it.
   *
   * @return <code>true</code> if the entity must be sent; <code>false</code> if a status was sent.
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) {
    String etag = info.eTag();
    if (etag != null) res.setHeader("ETag", etag);
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      if (etag != null && matches(ifNoneMatch, etag)) {
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return false;
      }
      return true;
    }
    long since = req.getDateHeader("If-Modified-Since");
    if (since >= 0 && info.lastModified() >= 0 && info.lastModified() / 1000 <= since / 1000) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return false;
    }
    return true;
  }

  public static void setContentLength(HttpServletResponse res, long length) {
    res.setContentLengthLong(length);
  }

  private static boolean matches(String header, String etag) {
    String weak = etag.startsWith("W/") ? etag.substring(2) : etag;
    for (String tag : header.split(",")) {
      String t = tag.trim();
      if (t.equals("*") || t.equals(etag) || (t.startsWith("W/") ? t.substring(2) : t).equals(weak)) return true;
    }
    return false;
  }

}
