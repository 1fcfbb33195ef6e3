/*
 * Serves thumbnail images over HTTP GET for a stored document chosen by numeric id, by path or by
 * publication id, or a generated coloured placeholder when a color parameter is given. Each
 * request is resolved inside a database transaction to the URI whose content will be thumbnailed,
 * either the document itself or its cover image, with a view permission check on each. Its content
 * is then fetched, and the servlet reuses a current thumbnail file, serves the original, generates
 * a new file under a striped lock, or falls back to an SVG image. Every response carries
 * Last-Modified, ETag and Cache-Control headers, with a one-year immutable lifetime when a v
 * parameter is present. The publication cache and the lock array are static, so all instances
 * share them, while size and threshold come from init parameters.
 */
package com.obvavik.display;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.PDFThumbnail;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.Thumbnail;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThumbnailServlet extends HttpServlet {

  private static final long serialVersionUID = 8209920607941857971L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailServlet.class);
  /**
   * Sentinel returned by parseURIParameter after it has already sent a 400; it cannot clash with 0
   * for an empty parameter, -1 for a path, or any id parsed from a digit string, which is never
   * negative.
   */
  private static final long INVALID_URI_ID = Long.MIN_VALUE;

  private static final int DEFAULT_SIZE = 400;
  private static final int MAX_AGE = 3600;
  /**
   * 24 * 3600 = 86,400 seconds, one day of staleness allowed on top of the one-hour max-age.
   */
  private static final int STALE_WHILE_REVALIDATE = 24 * MAX_AGE;
  /**
   * 365 * 24 * 3600 = 31,536,000 seconds, which still fits in an int.
   */
  private static final int MAX_AGE_VERSIONED = 365 * 24 * MAX_AGE;
  /**
   * Used with matches(), so the whole value must match: "#1a2B3c" passes, while "1a2b3c" and
   * "#abc" are rejected.
   */
  private static final Pattern HEX_RGB = Pattern.compile("#[0-9a-fA-F]{6}");

  /**
   * Maps a publication id to its root URI id; it holds at most 1,000 entries, each dropped one
   * hour after being written.
   */
  private static final Cache<String, Long> PUBLICATION_URI_CACHE =
      Caffeine.newBuilder()
          .maximumSize(1_000L)
          .expireAfterWrite(1, TimeUnit.HOURS)
          .build();

  /**
   * Generation for two files whose path hashes fall in the same slot runs one at a time; different
   * files may share a slot.
   */
  private static final Object[] GENERATION_LOCKS = createGenerationLocks(64);

  /**
   * Width and height in pixels given to every generated thumbnail.
   */
  private int size = DEFAULT_SIZE;
  /**
   * Byte threshold used by useOriginal; at 0 both threshold branches there are off.
   */
  private int threshold = 0;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A missing parameter falls back to the default, but a non-numeric value makes
    // Integer.parseInt throw from init.
    this.size = Integer.parseInt(Objects.toString(config.getInitParameter("size"), Integer.toString(DEFAULT_SIZE)));
    this.threshold = Integer.parseInt(Objects.toString(config.getInitParameter("threshold"), "0"));
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // The deprecation check runs first, so a deprecated path is handled before any parameter is
    // read.
    if (WebUtilities.checkDeprecatedServlet(req, res, canonicalServletPath(req)))
      return;

    // A color preview needs no database or URI, so it is answered before the uri/publicationid
    // check.
    if (sendColorPreviewIfRequested(wr, req, res))
      return;

    String uriParameter = wr.getParameter("uri", "");
    String publicationId = wr.getParameter("publicationid", "");
    if (uriParameter.isEmpty() && publicationId.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri or publicationid is required");
      return;
    }

    // Only the exact value "true" forces regeneration past an existing thumbnail file.
    boolean reload = "true".equals(req.getParameter("reload"));
    long uriId = parseURIParameter(uriParameter, wr);
    // The 400 response has already been sent by parseURIParameter.
    if (uriId == INVALID_URI_ID) return;

    ThumbnailRequest thumbnailRequest =
        openThumbnailRequest(wr, req, res, uriParameter, uriId, publicationId);
    if (thumbnailRequest == null) {
      return;
    }

    // Path and publication lookups (id <= 0) and the legacy /servlet/ paths get a Content-Location
    // naming the canonical id form; the id is that of the thumbnail source, which may be a cover
    // image.
    if (uriId <= 0 || req.getServletPath().startsWith("/servlet/")) {
      res.setHeader("Content-Location",
          req.getContextPath() + canonicalServletPath(req) + "?uri=" + thumbnailRequest.uriId());
    }

    ThumbnailResult thumbnail = createThumbnail(wr, res, thumbnailRequest, reload);
    if (thumbnail == null) return;

    sendThumbnail(req, res, thumbnail);

    // Thumbnail files made for an archived URI are removed once written to the response; originals
    // (generated false) and fallbacks (no file) are never deleted here.
    if (thumbnailRequest.archived() && thumbnail.generated() && thumbnail.file() != null) {
      Thumbnails.delete(thumbnail.file());
    }
  }

  /**
   * Holds the outcome of resolution; fetcher is null for external URIs and for sources that only
   * get a placeholder, and createThumbnail closes it.
   */
  private record ThumbnailRequest(long uriId, boolean archived, @Nullable URIFetcher fetcher,
                                  FallbackThumbnail.Type fallbackType,
                                  @Nullable String backgroundColor,
                                  @Nullable String title) {
  }

  /**
   * The factories set exactly one of file and generatedImage; generated marks a derived thumbnail
   * file rather than the original, which decides both the response MIME type and deletion.
   */
  private record ThumbnailResult(@Nullable File file,
                                 FallbackThumbnail.@Nullable GeneratedImage generatedImage,
                                 boolean generated,
                                 String mediatype) {

    private static ThumbnailResult file(File file, boolean generated, String mediatype) {
      return new ThumbnailResult(file, null, generated, mediatype);
    }

    private static ThumbnailResult fallback(FallbackThumbnail.Type type,
                                            @Nullable String backgroundColor,
                                            @Nullable String title) {
      return new ThumbnailResult(null, FallbackThumbnail.get(type, backgroundColor, title), false,
          "image/svg+xml;charset=UTF-8");
    }
  }

  /**
   * Returns true whenever it has answered the request, with either the 400 error or the image;
   * false lets doGet go on to the URI lookup.
   */
  private boolean sendColorPreviewIfRequested(WebRequest wr, HttpServletRequest req,
                                              HttpServletResponse res) {
    String color = wr.getParameter("color", "");
    String title = wr.getParameter("title", "");
    if (color.isEmpty())
      return false;

    if (!HEX_RGB.matcher(color).matches()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "color parameter must be a hex RGB value");
      return true;
    }

    // Lowercasing makes "#ABCDEF" and "#abcdef" render the same image.
    sendGeneratedThumbnail(req, res,
        FallbackThumbnail.get(FallbackThumbnail.Type.PSML_NO_COVER, color.toLowerCase(), title));
    return true;
  }

  /**
   * Examples: "" gives 0, "12345" gives 12345, "/docs/a.psml" gives -1, and "docs/a" sends a 400.
   * A digit string past Long.MAX_VALUE also sends a 400, and "0" parses to 0, which findURI then
   * looks up as a path.
   */
  private long parseURIParameter(String uriParameter, WebRequest wr) {
    if (uriParameter.isEmpty())
      return 0;

    if (Strings.isDigits(uriParameter)) {
      try {
        return Long.parseLong(uriParameter);
      } catch (NumberFormatException ex) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
        return INVALID_URI_ID;
      }
    }

    if (!uriParameter.startsWith("/")) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
      return INVALID_URI_ID;
    }

    return -1L;
  }

  private @Nullable ThumbnailRequest openThumbnailRequest(WebRequest wr,
                                                          HttpServletRequest req,
                                                          HttpServletResponse res,
                                                          String uriParameter,
                                                          long uriId,
                                                          String publicationId) {
    // The database is closed when resolution returns; a null database ends the request with null
    // and no response is sent from this method.
    try (Database db = wr.getDatabase()) {
      if (db == null)
        return null;

      return resolveThumbnailRequest(db, wr, req, res, uriParameter, uriId, publicationId);
    }
  }

  private @Nullable ThumbnailRequest resolveThumbnailRequest(Database db,
                                                             WebRequest wr,
                                                             HttpServletRequest req,
                                                             HttpServletResponse res,
                                                             String uriParameter,
                                                             long uriId,
                                                             String publicationId) {
    // Every exit after begin() either commits or aborts; only a failed begin skips both.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      URI uri;
      // A publication id takes precedence when both it and uri are given.
      if (!publicationId.isEmpty()) {
        uri = findURIByPublicationId(db, publicationId);
      } else {
        uri = findURI(db, uriParameter, uriId);
      }

      if (uri == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "URI could not be found on this web server");
        tr.abort();
        return null;
      }

      // The same Permissions instance is passed to both the document check and the cover image
      // check.
      Permissions perm = new Permissions();
      if (!checkViewPermission(req, db, res, perm, uri)) {
        tr.abort();
        return null;
      }

      URI thumbnailURI;
      String backgroundColor = null;
      String title = null;
      URIFetcher fetcher = null;
      FallbackThumbnail.Type fallbackType;
      // A document that is thumbnailable itself is used directly; otherwise the choice goes cover
      // image, then background-colour placeholder, then PSML placeholder, then generic.
      if (Thumbnails.hasThumbnail(uri.getType())) {
        thumbnailURI = uri;
        fallbackType = FallbackThumbnail.Type.GENERIC;
        fetcher = openFetcher(uri, req);
      } else {
        CoverResolver.Cover cover = CoverResolver.resolve(db, uri);
        URI coverImage = cover.image();
        if (coverImage != null) {
          // The cover image needs its own view permission, and a denial there fails the whole
          // request with 403.
          if (!checkViewPermission(req, db, res, perm, coverImage)) {
            tr.abort();
            return null;
          }
          thumbnailURI = coverImage;
          fallbackType = FallbackThumbnail.Type.GENERIC;
          fetcher = openFetcher(coverImage, req);
        } else if (cover.backgroundColor() != null) {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.PSML_NO_COVER;
          backgroundColor = cover.backgroundColor();
          title = toCoverTitle(uri);
        } else if (URIRule.isPSML(uri)) {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.PSML_NO_COVER;
          title = toCoverTitle(uri);
        } else {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.GENERIC;
        }
      }
      // The id and archived flag come from thumbnailURI, which is the cover image when one was
      // chosen.
      ThumbnailRequest result =
          new ThumbnailRequest(thumbnailURI.getId(), URIRule.isArchived(thumbnailURI),
              fetcher, fallbackType, backgroundColor, title);
      tr.commit();
      return result;
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      return null;
    } catch (DatabaseException | URIException ex) {
      tr.abort();
      wr.sendError(ex);
      return null;
    }
  }

  private @Nullable URI findURI(Database db, String uriParameter, long uriId)
      throws DatabaseException {
    // An id of 0 or less falls through to a path lookup on the document scheme and port, using the
    // URL-encoded path.
    if (uriId > 0) {
      return DatabaseQuery.getURIById(db, uriId);
    } else {
      return DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(),
          Settings.getDocumentPort(), RuleUtils.urlEncodeFilepath(uriParameter));
    }
  }

  private @Nullable URI findURIByPublicationId(Database db, String publicationId)
      throws DatabaseException {
    // A cache hit skips the host and publication lookups, but the URI is still loaded from the
    // database. Lookups that find nothing are not cached, so they repeat on every request.
    Long cachedUriId = PUBLICATION_URI_CACHE.getIfPresent(publicationId);
    if (cachedUriId != null) {
      return DatabaseQuery.getURIById(db, cachedUriId);
    } else {
      Host host = HostRule.resolveHost(db, GlobalSettings.getWebsiteAddress());
      if (host == null) {
        return null;
      }
      Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationId, host);
      if (publication == null) {
        return null;
      }
      long uriId = publication.getRootURIId();
      PUBLICATION_URI_CACHE.put(publicationId, uriId);
      return DatabaseQuery.getURIById(db, uriId);
    }
  }

  /**
   * A non-blank user title wins and is returned untrimmed. Otherwise "my-first_doc.psml" becomes
   * "my first doc".
   */
  private static String toCoverTitle(URI uri) {
    String userTitle = uri.getUserTitle();
    if (userTitle != null && !userTitle.trim().isEmpty()) {
      return userTitle;
    }
    String display = uri.getDisplayTitle();
    if (display.endsWith(".psml")) {
      display = display.substring(0, display.length() - ".psml".length());
    }
    return display.replace('-', ' ').replace('_', ' ');
  }

  private @Nullable URIFetcher openFetcher(URI uri, HttpServletRequest req) throws URIException {
    // External URIs get no fetcher, so createThumbnail always answers them with a fallback image.
    if (URIs.isExternal(uri)) {
      return null;
    }
    return new InternalURIFetcher(uri, req);
  }

  /**
   * On denial it sends 403 and returns false; an IOException while sending is only logged, and the
   * caller still gets false.
   */
  private boolean checkViewPermission(HttpServletRequest req, Database db, HttpServletResponse res,
                                      Permissions perm, URI uri) {
    if (PermissionManager.check(req, db, perm, new ViewURICheck(uri))) {
      return true;
    }
    try {
      res.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
    } catch (IOException ex) {
      LOGGER.error("Failed to send forbidden response for URI {}", uri.getId(), ex);
    }
    return false;
  }

  /**
   * No fetcher, or a fetcher without a file, yields a placeholder. The finally block closes the
   * fetcher on every path, after the inner method has finished reading it.
   */
  private @Nullable ThumbnailResult createThumbnail(WebRequest wr,
                                                    HttpServletResponse res,
                                                    ThumbnailRequest thumbnailRequest,
                                                    boolean reload) {
    URIFetcher fetcher = thumbnailRequest.fetcher();
    try {
      if (fetcher == null || fetcher.getFile() == null) {
        return ThumbnailResult.fallback(thumbnailRequest.fallbackType(),
            thumbnailRequest.backgroundColor(),
            thumbnailRequest.title());
      }

      return createThumbnail(res, fetcher, thumbnailRequest.uriId(), reload,
          thumbnailRequest.fallbackType(),
          thumbnailRequest.backgroundColor(),
          thumbnailRequest.title());
    } catch (IOException ex) {
      wr.sendError(ex);
      return null;
    } finally {
      closeFetcher(fetcher);
    }
  }

  /**
   * The order matters: a current cached file is served before the fetch status is checked, and
   * unsupported types and originals are handled before any generation.
   */
  private @Nullable ThumbnailResult createThumbnail(HttpServletResponse res, URIFetcher fetcher, long uriId,
                                                    boolean reload,
                                                    FallbackThumbnail.Type fallbackType,
                                                    @Nullable String backgroundColor,
                                                    @Nullable String title)
      throws IOException {
    String mediatype = fetcher.getContentType();
    File original = fetcher.getFile();
    assert original != null;
    File maybeThumbnail = Thumbnails.toThumbnailFile(uriId, mediatype, size, false);
    // A null thumbnail path ends the request with a 500.
    if (maybeThumbnail == null) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create thumbnail file");
      return null;
    }

    if (isCurrentThumbnail(maybeThumbnail, fetcher, reload)) {
      return existingThumbnailResult(res, maybeThumbnail, mediatype, fallbackType, backgroundColor, title);
    }

    if (!checkFetcherStatus(res, fetcher))
      return null;

    if (!Thumbnails.hasThumbnail(mediatype)) {
      return ThumbnailResult.fallback(fallbackType, backgroundColor, title);
    }

    if (useOriginal(mediatype, original)) {
      return ThumbnailResult.file(original, false, mediatype);
    }

    return generateThumbnail(res, fetcher, original, maybeThumbnail, mediatype, uriId, reload);
  }

  /**
   * The file must be strictly newer than the source, so equal timestamps trigger regeneration;
   * reload always makes this false.
   */
  private boolean isCurrentThumbnail(File maybeThumbnail, URIFetcher fetcher, boolean reload) {
    return maybeThumbnail.exists()
        && maybeThumbnail.lastModified() > fetcher.getLastModified()
        && !reload;
  }

  private ThumbnailResult existingThumbnailResult(HttpServletResponse res, File maybeThumbnail,
                                                  String mediatype,
                                                  FallbackThumbnail.Type fallbackType,
                                                  @Nullable String backgroundColor,
                                                  @Nullable String title) {
    // A zero-length cached file is not served; the fallback image is sent with status 400 instead.
    if (maybeThumbnail.length() > 0L) {
      return ThumbnailResult.file(maybeThumbnail, true, mediatype);
    }
    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    return ThumbnailResult.fallback(fallbackType, backgroundColor, title);
  }

  private boolean checkFetcherStatus(HttpServletResponse res, URIFetcher fetcher)
      throws IOException {
    if (fetcher.getStatus() == URIFetcherStatus.SUCCESS) {
      return true;
    }
    // RESPONSE_RETURNED is neither logged nor answered here. Other non-success statuses are
    // logged, and only NOT_FOUND sends a 404.
    if (fetcher.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
      LOGGER.warn("URIFetcher Status: {} Message: {}", fetcher.getStatus(), fetcher.getStatusMessage());
      if (fetcher.getStatus() == URIFetcherStatus.NOT_FOUND) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, fetcher.getStatusMessage());
      }
    }
    return false;
  }

  /**
   * && binds tighter than ||, giving svg || webp || ((gif || .apng) && threshold > 0) || (image &&
   * length < threshold). With threshold 0, svg and webp keep the original and everything else is
   * generated. With 100,000, any gif and a 50,000-byte jpeg keep the original, while a
   * 200,000-byte jpeg is generated. A PDF never does.
   */
  private boolean useOriginal(String mediatype, File original) {
    return "image/svg+xml".equals(mediatype)
        || "image/webp".equals(mediatype)
        || ("image/gif".equals(mediatype) || original.getName().endsWith(".apng"))
        && threshold > 0
        || mediatype.startsWith("image")
        && original.length() < threshold;
  }

  private @Nullable ThumbnailResult generateThumbnail(HttpServletResponse res,
                                                      URIFetcher fetcher,
                                                      File original,
                                                      File maybeThumbnail,
                                                      String mediatype,
                                                      long uriId,
                                                      boolean reload) throws IOException {
    // After waiting for the lock, the freshness check runs again, since another request may have
    // written the file meanwhile.
    synchronized (generationLock(maybeThumbnail)) {
      if (isCurrentThumbnail(maybeThumbnail, fetcher, reload)) {
        return ThumbnailResult.file(maybeThumbnail, true, mediatype);
      }

      Thumbnail producer = newThumbnailProducer(mediatype, original);
      Path target = maybeThumbnail.toPath();
      // The temporary file sits in the target directory, so the later move stays on one file
      // system.
      Path temporary = Files.createTempFile(target.getParent(), maybeThumbnail.getName() + ".", ".tmp");
      try {
        boolean created;
        try (InputStream ins = fetcher.getContent()) {
          created = producer.createThumbnail(ins, temporary.toFile());
        } catch (Exception ex) {
          LOGGER.error("Failed to generate thumbnail for URI {}", uriId, ex);
          created = false;
        }

        // A failed or empty result sets 400 and returns null, so doGet writes no body.
        if (!created || Files.size(temporary) == 0L) {
          res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          return null;
        }

        replaceThumbnail(temporary, target);
      } finally {
        // This removes the temporary file after a failure; after a successful move it is already
        // gone and this does nothing.
        Files.deleteIfExists(temporary);
      }

      // Older thumbnails are removed only once the new file is in place.
      Thumbnails.deleteOldThumbnails(uriId, mediatype);
      return ThumbnailResult.file(maybeThumbnail, true, mediatype);
    }
  }

  private static void replaceThumbnail(Path temporary, Path target) throws IOException {
    try {
      // With an atomic move, readers of the target see either the old file or the complete new
      // one; file systems without atomic moves fall back to a plain replacing move.
      Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ex) {
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static Object generationLock(File thumbnail) {
    int hash = thumbnail.getAbsolutePath().hashCode();
    // floorMod keeps the index in 0..63 even for negative hashes, for example -5 maps to 59.
    return GENERATION_LOCKS[Math.floorMod(hash, GENERATION_LOCKS.length)];
  }

  private static Object[] createGenerationLocks(int count) {
    Object[] locks = new Object[count];
    for (int i = 0; i < count; i++) {
      locks[i] = new Object();
    }
    return locks;
  }

  private Thumbnail newThumbnailProducer(String mediatype, File original) {
    // Any mediatype not starting with "image" goes to the PDF producer; only types that passed
    // Thumbnails.hasThumbnail get here.
    Thumbnail p = mediatype.startsWith("image") ? new ImageThumbnail() : new PDFThumbnail();
    p.setHeight(this.size);
    p.setWidth(this.size);
    if (p instanceof PDFThumbnail pdfThumbnail) {
      pdfThumbnail.setFilename(original.getName());
    }
    return p;
  }

  /**
   * Close failures are logged rather than thrown, so they never replace the result or the response
   * already chosen.
   */
  private void closeFetcher(@Nullable URIFetcher fetcher) {
    if (fetcher == null)
      return;

    try {
      fetcher.close();
    } catch (IOException ex) {
      LOGGER.error("Unable to close URI fetcher", ex);
    }
  }

  private void sendThumbnail(HttpServletRequest req, HttpServletResponse res,
                             ThumbnailResult thumbnail) {
    // Fallback results carry an in-memory image and take the byte-array path.
    if (thumbnail.generatedImage() != null) {
      sendGeneratedThumbnail(req, res, thumbnail.generatedImage());
      return;
    }

    File file = thumbnail.file();
    assert file != null;
    FileEntityInfo info = new FileEntityInfo(file, responseMime(thumbnail));
    // All headers are set before checkIfHeaders, so they are present whichever way it answers;
    // when it returns false no body is written.
    res.setContentType(info.mediaType());
    res.setDateHeader("Last-Modified", info.lastModified());
    setCacheControlAndExpires(req, res);
    res.setHeader("ETag", info.eTag());

    if (!HttpRequests.checkIfHeaders(req, res, info))
      return;

    HttpRequests.setContentLength(res, file.length());
    writeImage(file, res);
  }

  private void sendGeneratedThumbnail(HttpServletRequest req, HttpServletResponse res,
                                      FallbackThumbnail.GeneratedImage image) {
    setCacheHeaders(req, res, image);
    if (!HttpRequests.checkIfHeaders(req, res, image))
      return;

    HttpRequests.setContentLength(res, image.bytes().length);
    writeImage(image.bytes(), res);
  }

  /**
   * These are the same four headers sendThumbnail sets inline, here taken from any EntityInfo.
   */
  private void setCacheHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) {
    res.setContentType(info.mediaType());
    res.setDateHeader("Last-Modified", info.lastModified());
    setCacheControlAndExpires(req, res);
    res.setHeader("ETag", info.eTag());
  }

  private void setCacheControlAndExpires(HttpServletRequest req, HttpServletResponse res) {
    if (isVersioned(req)) {
      res.setHeader("Cache-Control", "private, max-age=" + MAX_AGE_VERSIONED + ", immutable");
      res.setDateHeader("Expires", expires(MAX_AGE_VERSIONED));
    } else {
      // Unversioned responses read "private, max-age=3600, stale-while-revalidate=86400,
      // stale-if-error=86400".
      res.setHeader("Cache-Control",
          "private, max-age=" + MAX_AGE + ", stale-while-revalidate=" + STALE_WHILE_REVALIDATE
              + ", stale-if-error=" + STALE_WHILE_REVALIDATE);
      res.setDateHeader("Expires", expires(MAX_AGE));
    }
  }

  private static boolean isVersioned(HttpServletRequest req) {
    String v = req.getParameter("v");
    // Any non-empty v counts; its value is never compared.
    return v != null && !v.isEmpty();
  }

  /**
   * Originals keep the source mediatype; generated files, including reused cached ones, are
   * image/png when the name ends in .png and image/jpeg otherwise.
   */
  private String responseMime(ThumbnailResult thumbnail) {
    if (!thumbnail.generated()) {
      return thumbnail.mediatype();
    }
    File file = thumbnail.file();
    if (file != null && file.getName().endsWith(".png")) {
      return "image/png";
    }
    return "image/jpeg";
  }

  private void writeImage(File thumbnail, HttpServletResponse response) {
    try (OutputStream out = response.getOutputStream()) {
      Files.copy(thumbnail.toPath(), out);
      out.flush();
    } catch (IOException e) {
      // doGet declares no checked exceptions, so write failures leave the servlet as an
      // UncheckedIOException.
      throw new UncheckedIOException(e);
    }
  }

  private void writeImage(byte[] thumbnail, HttpServletResponse response) {
    try (OutputStream out = response.getOutputStream()) {
      out.write(thumbnail);
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static long expires(int maxAgeSeconds) {
    // Absolute expiry in epoch milliseconds, as setDateHeader expects.
    return Instant.now().plusSeconds(maxAgeSeconds).toEpochMilli();
  }

  private static String canonicalServletPath(HttpServletRequest req) {
    // The legacy /servlet/image and /image/resize both map to /image/resize, and every other path
    // maps to /image/thumbnail; the result feeds both the deprecation check and Content-Location.
    return switch (req.getServletPath()) {
      case "/servlet/image", "/image/resize" -> "/image/resize";
      default -> "/image/thumbnail";
    };
  }

}
