/*
 * Checks three HTTP helpers against reflection-based servlet doubles. Redirect URLs are rebuilt
 * from forwarding headers, missing or malformed required parameters turn into a 400 error on the
 * response, and a file's entity tag is derived from its length and modification time. The response
 * double records the arguments of each call by method name, so the assertions read back what
 * sendRedirect or sendError received.
 */
package com.obvavik.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.http.HttpWebRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Redirects behind proxies, required parameters and entity tags.
 */
class CommonHttpTest {

  private static final String PAGE = "/ps/ui/page.html";

  /**
   * Builds a request for PAGE on host internal over http, adds the headers given as name, value
   * pairs, and returns the URL that getRedirectURL makes of location; an odd count of header
   * strings runs past the array end.
   */
  private static String redirect(String location, String... headers) {
    Map<String, String> values = new HashMap<>(Map.of("getRequestURI", PAGE, "getServerName", "internal", "getScheme", "http"));
    for (int i = 0; i < headers.length; i += 2) values.put("header:" + headers[i], headers[i + 1]);
    return HttpRedirect.getRedirectURL(ServletDoubles.request(values), location);
  }

  @Test
  void redirectBehindForwardingHeaders() throws Exception {
    Map<String, Object[]> calls = new HashMap<>();
    HttpServletRequest req = ServletDoubles.request(Map.of("header:Forwarded", "for=10.0.0.1;proto=https;host=example.org"));
    HttpRedirect.sendRedirect(req, ServletDoubles.response(calls, false), "/ps/ui/home.html");
    assertArrayEquals(new Object[] { "https://example.org/ps/ui/home.html" }, calls.get("sendRedirect"));
    // Forwarded wins over X-Forwarded; a relative location resolves against the request path
    assertEquals("https://example.org/ps/ui/next.html", redirect("next.html", "Forwarded", "proto=https;host=example.org", "X-Forwarded-Host", "other.org"));
    // With several comma-separated Forwarded entries, the first one gives the host and protocol.
    assertEquals("https://example.org/a", redirect("/a", "Forwarded", "host=example.org;proto=https, host=inner.local;proto=http"));
    // X-Forwarded-Host keeps its port in the result.
    assertEquals("https://proxy.org:8443/a", redirect("/a", "X-Forwarded-Proto", "https", "X-Forwarded-Host", "proxy.org:8443"));
    assertEquals("http://proxy.org/a", redirect("/a", "X-Forwarded-Host", "proxy.org"));
    // X-Scheme alone changes the protocol and keeps the request's own server name.
    assertEquals("https://internal/a", redirect("/a", "X-Scheme", "https"));
    // no header, an unknown protocol alone, or an absolute location: unchanged
    assertEquals("/a", redirect("/a"));
    assertEquals("/a", redirect("/a", "X-Scheme", "ftp"));
    assertEquals("http://elsewhere.org/b", redirect("http://elsewhere.org/b", "X-Scheme", "https"));
  }

  @Test
  void requiredParameterSends400() {
    Map<String, Object[]> calls = new HashMap<>();
    HttpWebRequest web = new HttpWebRequest(ServletDoubles.request(Map.of("param:empty", "", "param:id", "x")), ServletDoubles.response(calls, false));
    assertNull(web.getParameter("uri", true));
    // A missing required parameter returns null and sends 400 with a message that names the
    // parameter.
    assertArrayEquals(new Object[] { 400, "Parameter 'uri' is required; but value was null" }, calls.get("sendError"));
    assertTrue(web.hasError());
    assertEquals(400, web.getStatus());
    assertNull(web.getParameter("empty", true));
    assertEquals("Parameter 'empty' is required; but value was \"\" (empty string)", calls.get("sendError")[1]);
    // An unparsable required number returns the supplied default and still sends a 400.
    assertEquals(5L, web.getLongParameter("id", true, 5L));
    assertEquals("Long parameter 'id' is not a valid number", calls.get("sendError")[1]);
    // optional parameters send nothing
    calls.clear();
    assertNull(web.getParameter("uri", false));
    assertEquals(7L, web.getLongParameter("uri", false, 7L));
    assertTrue(calls.isEmpty());
    // once committed, the error is only logged
    HttpWebRequest committed = new HttpWebRequest(ServletDoubles.request(Map.of()), ServletDoubles.response(calls, true));
    assertNull(committed.getParameter("uri", true));
    assertFalse(committed.hasError());
    assertTrue(calls.isEmpty());
  }

  @Test
  void fileEntityTag(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("a.xml"), "<a/>").toFile();
    FileEntityInfo info = new FileEntityInfo(file, "application/xml");
    // The weak tag joins the byte length (4 for "<a/>") and the last-modified time; a file that
    // does not exist has no tag.
    assertEquals("W/\"4-" + file.lastModified() + "\"", info.eTag());
    assertNull(new FileEntityInfo(new File(dir.toFile(), "missing.xml"), "application/xml").eTag());
  }
}
