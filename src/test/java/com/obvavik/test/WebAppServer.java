package com.obvavik.test;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Shared test harness: runs the web application (src/main/webapp with its web.xml,
 * classes from the test class path) in an embedded Jetty at context /ps on a free port, once per
 * JVM.
 */
public final class WebAppServer {

  private static Server server;

  private static int port;

  private WebAppServer() {}

  /**
   * Starts the web application unless it already runs.
   *
   * @return the base URL, e.g. http://localhost:41234/ps
   */
  public static synchronized String start() throws Exception {
    if (server == null) {
      Server s = new Server(0);
      WebAppContext context = new WebAppContext();
      context.setContextPath("/ps");
      context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
      context.setParentLoaderPriority(true);
      context.setThrowUnavailableOnStartupException(true);
      s.setHandler(context);
      s.start();
      port = ((ServerConnector) s.getConnectors()[0]).getLocalPort();
      server = s;
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          s.stop();
        } catch (Exception ex) {
          // ignored when the JVM exits
        }
      }));
    }
    return "http://localhost:" + port + "/ps";
  }

  /**
   * @return a new client with its own cookies (so its own session), following no redirects.
   */
  public static Client client() throws Exception {
    return new Client(start());
  }

  /**
   * A small HTTP client keeping cookies.
   */
  public static final class Client {

    private final String base;

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    private Client(String base) {
      this.base = base;
    }

    /**
     * @param path the path after the context path, e.g. "/ui/home.html"
     */
    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
      return send(HttpRequest.newBuilder(URI.create(this.base + path)).GET());
    }

    /**
     * Posts the parameters as a form.
     */
    public HttpResponse<String> post(String path, Map<String, String> form) throws IOException, InterruptedException {
      String body = form.entrySet().stream()
          .map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
      return send(HttpRequest.newBuilder(URI.create(this.base + path))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
      return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String encode(String s) {
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
  }

}
