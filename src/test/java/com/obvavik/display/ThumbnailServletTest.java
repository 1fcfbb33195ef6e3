package com.obvavik.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.test.WebAppServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Thumbnails and resized images through the running web application: documents are files in the
 * document folder under the default path of a test group, with their URI rows put in here.
 */
class ThumbnailServletTest {

  private static String base;
  private static HttpClient member;
  private static HttpClient outsider;
  private static long png, jpeg, pdf, psml, svg, cover;
  private static File folder;

  @BeforeAll
  static void setUp() throws Exception {
    base = WebAppServer.start();
    Settings.setConfigFolder(new File("src/main/webapp/WEB-INF/config"));
    DatabaseSettings.loadPassword();
    String u = Long.toString(System.nanoTime(), 36);
    long group = insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", "thumb-" + u);
    long m = insert("INSERT INTO member (username, email, password) VALUES (?, ?, ?) RETURNING memberid",
        "thumb" + u, "thumb" + u + "@example.org", Passwords.hash("secret".toCharArray()));
    insert("INSERT INTO memberforgroup (memberid, groupid, role) VALUES (?, ?, 'contributor') RETURNING memberforgroupid", m, group);
    insert("INSERT INTO member (username, email, password) VALUES (?, ?, ?) RETURNING memberid",
        "other" + u, "other" + u + "@example.org", Passwords.hash("secret".toCharArray()));
    folder = new File(InternalURIFetcher.getDocumentFolder(), "thumb/" + u);
    folder.mkdirs();
    png = document("a b.png", "image/png", image(600, 300, "png", false));
    jpeg = document("big.jpg", "image/jpeg", image(2000, 1000, "jpeg", true));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        cs.setNonStrokingColor(Color.BLUE);
        cs.addRect(50, 50, 300, 500);
        cs.fill();
      }
      doc.save(out);
    }
    pdf = document("report.pdf", "application/pdf", out.toByteArray());
    psml = document("annual-report_2.psml", "application/vnd.obvavik.psml+xml",
        "<document><section id=\"s\"/></document>".getBytes(StandardCharsets.UTF_8));
    svg = document("logo.svg", "image/svg+xml", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8));
    cover = document("with-cover.psml", "application/vnd.obvavik.psml+xml", ("<document><properties-fragment>"
        + "<property name=\"cover\" datatype=\"xref\"><xref uriid=\"" + png + "\"/></property>"
        + "</properties-fragment></document>").getBytes(StandardCharsets.UTF_8));
    member = signIn("thumb" + u);
    outsider = signIn("other" + u);
  }

  @Test
  void memberGetsThumbnailsOfImageAndPdfFirstPage() throws Exception {
    HttpResponse<byte[]> r = get(member, "/image/thumbnail?uri=" + png);
    assertEquals(200, r.statusCode());
    assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
    assertSize(r.body(), 400, 200);
    r = get(member, "/image/thumbnail?uri=" + pdf);
    assertEquals("image/jpeg", r.headers().firstValue("Content-Type").orElse(""));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(r.body()));
    assertEquals(400, page.getHeight());
    assertTrue(page.getRGB(page.getWidth() / 3, page.getHeight() / 2) != Color.WHITE.getRGB(), "the page is drawn");
  }

  @Test
  void secondRequestWithETagIsNotModified() throws Exception {
    HttpResponse<byte[]> first = get(member, "/image/thumbnail?uri=" + jpeg);
    String etag = first.headers().firstValue("ETag").orElseThrow();
    HttpResponse<byte[]> second = member.send(request("/image/thumbnail?uri=" + jpeg).header("If-None-Match", etag).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(304, second.statusCode());
    assertEquals(0, second.body().length);
  }

  @Test
  void reloadMakesANewThumbnail() throws Exception {
    get(member, "/image/thumbnail?uri=" + jpeg);
    File thumbnail = Thumbnails.toThumbnailFile(jpeg, "image/jpeg", 400, true);
    File original = new File(folder, "big.jpg");
    long now = System.currentTimeMillis();
    original.setLastModified(now - 200_000);
    thumbnail.setLastModified(now - 100_000);
    get(member, "/image/thumbnail?uri=" + jpeg);
    assertEquals(now - 100_000, thumbnail.lastModified(), "a current thumbnail is kept");
    assertEquals(200, get(member, "/image/thumbnail?uri=" + jpeg + "&reload=true").statusCode());
    assertTrue(thumbnail.lastModified() > now - 100_000);
    thumbnail.setLastModified(original.lastModified() - 1000);
    get(member, "/image/thumbnail?uri=" + jpeg);
    assertTrue(thumbnail.lastModified() > now, "a thumbnail older than its document is made again");
  }

  @Test
  void resizeGivesResizedImageAndSmallImageAsIs() throws Exception {
    HttpResponse<byte[]> r = get(member, "/image/resize?uri=" + jpeg);
    assertEquals("image/jpeg", r.headers().firstValue("Content-Type").orElse(""));
    assertSize(r.body(), 1000, 500);
    r = get(member, "/image/resize?uri=" + png);
    assertArrayEquals(Files.readAllBytes(new File(folder, "a b.png").toPath()), r.body());
  }

  @Test
  void psmlWithoutCoverAndColorGivePlaceholder() throws Exception {
    HttpResponse<byte[]> r = get(member, "/image/thumbnail?uri=" + psml);
    assertEquals("image/svg+xml;charset=UTF-8", r.headers().firstValue("Content-Type").orElse(""));
    assertTrue(new String(r.body(), StandardCharsets.UTF_8).contains(">annual report 2<"));
    r = get(HttpClient.newHttpClient(), "/image/thumbnail?color=%23A1B2C3&title=R%26D");
    String body = new String(r.body(), StandardCharsets.UTF_8);
    assertTrue(body.startsWith("<svg") && body.contains("#a1b2c3") && body.contains(">R&amp;D<"), body);
  }

  @Test
  void errors() throws Exception {
    assertEquals(404, get(member, "/image/thumbnail?uri=" + Long.MAX_VALUE).statusCode());
    assertEquals(404, get(member, "/image/thumbnail?uri=/ps/thumb/none.png").statusCode());
    assertEquals(400, get(member, "/image/thumbnail?uri=abc").statusCode());
    assertEquals(400, get(member, "/image/thumbnail?uri=99999999999999999999").statusCode());
    assertEquals(400, get(member, "/image/thumbnail").statusCode());
    assertEquals(400, get(member, "/image/thumbnail?color=red").statusCode());
    assertEquals(403, get(outsider, "/image/thumbnail?uri=" + png).statusCode());
  }

  @Test
  void startsWithoutInitParameters() {
    ServletConfig none = (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
        new Class<?>[] { ServletConfig.class }, (p, m, a) -> null);
    assertDoesNotThrow(() -> new ThumbnailServlet().init(none));
  }

  @Test
  void legacyPathCarriesDeprecationWarning() throws Exception {
    HttpResponse<byte[]> r = get(member, "/servlet/image?uri=" + png);
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Warning").orElse("").startsWith("299"));
    assertEquals("/ps/image/resize?uri=" + png, r.headers().firstValue("Content-Location").orElse(""));
  }

  @Test
  void pathPublicationAndCoverPointToTheImageUsed() throws Exception {
    Long host = queryLong("SELECT min(hostid) FROM host WHERE name = ?", GlobalSettings.getWebsiteAddress());
    if (host == null) host = insert("INSERT INTO host (name, external) VALUES (?, false) RETURNING hostid", GlobalSettings.getWebsiteAddress());
    insert("INSERT INTO publication (publicationid, hostid, rooturiid) VALUES (?, ?, ?) RETURNING publicationpk",
        "pub-" + folder.getName(), host, png);
    for (String query : new String[] {"uri=/ps/thumb/" + folder.getName() + "/a%20b.png", "publicationid=pub-" + folder.getName()}) {
      HttpResponse<byte[]> r = get(member, "/image/thumbnail?" + query);
      assertEquals(200, r.statusCode());
      assertEquals("/ps/image/thumbnail?uri=" + png, r.headers().firstValue("Content-Location").orElse(""));
    }
    assertEquals(404, get(member, "/image/thumbnail?publicationid=none-" + folder.getName()).statusCode());
    HttpResponse<byte[]> r = get(member, "/image/thumbnail?uri=" + cover);
    assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
    assertSize(r.body(), 400, 200);
    // a cover image the member may not see is refused, though the member sees the document
    long hidden = insert("INSERT INTO uri (scheme, port, path, type, folder) VALUES (?, ?, ?, 'image/png', false) RETURNING uriid",
        Settings.getDocumentScheme(), Settings.getDocumentPort(), "/ps/thumbx/" + folder.getName() + "/secret.png");
    long hiddenCover = document("hidden-cover.psml", "application/vnd.obvavik.psml+xml", ("<document><properties-fragment>"
        + "<property name=\"cover\" datatype=\"xref\"><xref uriid=\"" + hidden + "\"/></property>"
        + "</properties-fragment></document>").getBytes(StandardCharsets.UTF_8));
    assertEquals(403, get(member, "/image/thumbnail?uri=" + hiddenCover).statusCode());
  }

  @Test
  void originalsAndCacheHeaders() throws Exception {
    HttpResponse<byte[]> r = get(member, "/image/thumbnail?uri=" + svg);
    assertEquals("image/svg+xml", r.headers().firstValue("Content-Type").orElse(""));
    assertArrayEquals(Files.readAllBytes(new File(folder, "logo.svg").toPath()), r.body());
    assertEquals("private, max-age=3600, stale-while-revalidate=86400, stale-if-error=86400",
        r.headers().firstValue("Cache-Control").orElse(""));
    r = get(member, "/image/thumbnail?uri=" + png + "&v=3");
    assertEquals("private, max-age=31536000, immutable", r.headers().firstValue("Cache-Control").orElse(""));
    assertTrue(r.headers().firstValue("Expires").isPresent());
  }

  private static void assertSize(byte[] image, int width, int height) throws IOException {
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
    assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
  }

  private static HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(URI.create(base + path));
  }

  private static HttpResponse<byte[]> get(HttpClient client, String path) throws Exception {
    return client.send(request(path).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static HttpClient signIn(String username) throws Exception {
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    HttpResponse<String> r = client.send(request("/api/authenticate")
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=secret")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, r.statusCode(), r.body());
    return client;
  }

  /** Writes the document in the test folder and puts in its URI row. */
  private static long document(String name, String type, byte[] content) throws Exception {
    Files.write(new File(folder, name).toPath(), content);
    return insert("INSERT INTO uri (scheme, port, path, type, folder) VALUES (?, ?, ?, ?, false) RETURNING uriid",
        Settings.getDocumentScheme(), Settings.getDocumentPort(),
        "/ps/thumb/" + folder.getName() + "/" + name.replace(" ", "%20"), type);
  }

  private static byte[] image(int width, int height, String format, boolean noise) throws IOException {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Random random = new Random(1);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) img.setRGB(x, y, noise ? random.nextInt() : x * 255 / width << 8);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  private static long insert(String sql, Object... values) throws Exception {
    return queryLong(sql, values);
  }

  private static Long queryLong(String sql, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(DatabaseSettings.get("DBURL"), DatabaseSettings.get("LoginName"),
        DatabaseSettings.getPassword()); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? (Long) rs.getObject(1) : null;
      }
    }
  }

}
