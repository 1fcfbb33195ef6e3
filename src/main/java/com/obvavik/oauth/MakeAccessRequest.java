/*
 * Sends an HTTP request to a caller-given URL with a given bearer token and reports both the
 * request and the server's reply as XML. `process` validates the URL and method and writes a
 * request element. `getResource` then performs the call and fills a `Response`, which writes
 * itself as the response element inside the same oauth-access element. Connection and read
 * failures do not fail the generator; they are captured in the `Response` with code -1 and the
 * stack trace as its body.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(parameters = "token")
public class MakeAccessRequest implements Generator, SingleCheck {

  /**
   * The method parameter defaults to GET and is upper-cased before this check, so "post" is
   * accepted as POST.
   */
  private static final List<String> ALLOWED_METHODS = List.of("GET", "PUT", "POST", "DELETE");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String token = req.getParameter(StandardParameters.token);
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    URL url = getURLParameter(req);
    String body = req.getParameter(StandardParameters.body);
    assert token != null;
    if (url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URL");
      return;
    }
    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }
    // The request element is written and closed before the network call, so it comes first in the
    // output even when the call fails.
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("oauth-access");
    xml.openElement("request");
    {
      xml.attribute("url", url.toString());
      xml.attribute("method", method);
      // The token is echoed in the output as the bearer attribute.
      xml.attribute("bearer", token);
    } xml.closeElement();
    Response response = getResource(url, token, method, body);
    response.toXML(xml);
    xml.closeElement();
  }

  /**
   * Only an `HttpURLConnection` is configured and sent. For any other connection type the returned
   * `Response` keeps its defaults: code 0 with empty message, headers and body.
   */
  private Response getResource(URL url, String token, String method, @Nullable String body) {
    Response response = new Response();
    URLConnection c = null;
    try {
      c = url.openConnection();
      if (c instanceof HttpURLConnection connection) {
        connection.addRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestMethod(method);
        // A body is sent only for POST or PUT and only when one was supplied, so GET and DELETE
        // ignore it.
        if ((method.equals("POST") || method.equals("PUT")) && body != null) {
          byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          // Content-Length counts UTF-8 bytes, not characters; a body of "é" gives 2.
          connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
          connection.setDoInput(true);
          connection.setDoOutput(true);
          try (OutputStream out = connection.getOutputStream()) {
            out.write(bodyBytes);
            out.flush();
          }
        }
        // If `getOutputStream` already opened the connection, this call has no further effect.
        connection.connect();
        response.fetch(connection);
      }
    } catch (IOException ex) {
      // Any `IOException` from opening, writing or reading becomes part of the `Response` instead
      // of propagating, and an HTTP connection is then disconnected.
      response.grab(ex);
      if (c instanceof HttpURLConnection connection) connection.disconnect();
    }
    return response;
  }

  private @Nullable URL getURLParameter(GeneratorRequest req) {
    try {
      // A missing url parameter becomes the empty string. Either parse exception returns null,
      // which `process` reports as "Invalid URL".
      return new URI(req.getParameter("url", "")).toURL();
    } catch (URISyntaxException | MalformedURLException ex) {
      return null;
    }
  }

  /**
   * Holds one reply. The defaults stand when no HTTP exchange happened, `fetch` fills it from a
   * completed exchange, and `grab` fills it from a failure.
   */
  private static class Response implements XMLWritable {

    private int code = 0;
    private String message = "";
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String body = "";

    void fetch(HttpURLConnection connection) throws IOException {
      code = connection.getResponseCode();
      message = connection.getResponseMessage();
      headers = connection.getHeaderFields();
      // `getInputStream` throws on status 400 and above, so the error stream is read for those
      // codes instead.
      try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        // the error stream is null when the server sent no body
        if (in != null) {
          // The body is decoded as UTF-8 whatever charset the server declared.
          body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }

    void grab(Exception ex) {
      // -1 marks a failed exchange, distinct from the default 0 and from any real HTTP status.
      code = -1;
      message = ex.getMessage();
      StringWriter out = new StringWriter();
      PrintWriter w = new PrintWriter(out);
      // The full stack trace becomes the body, so it appears as the response element's text.
      ex.printStackTrace(w);
      w.flush();
      body = out.toString();
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("response");
      xml.attribute("http-code", code);
      xml.attribute("message", message);
      xml.openElement("headers");
      // Each header value gets its own header element, so a name with two values yields two
      // elements.
      for (Map.Entry<String, List<String>> h : headers.entrySet()) {
        for (String v : h.getValue()) {
          xml.openElement("header");
          xml.attribute("name", h.getKey());
          xml.attribute("value", v);
          xml.closeElement();
        }
      }
      xml.closeElement();
      // The body is written as text after the headers element, inside the response element.
      xml.writeText(body);
      xml.closeElement();
    }
  }
}
