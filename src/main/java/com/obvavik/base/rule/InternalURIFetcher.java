package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Fetches the content of a URI of this server: its document is a file in the document folder
 * (the "documentFolder" global setting, by default "documents" in the data folder), at the
 * URI's decoded path after the site prefix. For example, with prefix "/ps", the URI path
 * "/ps/docs/a%20b.png" is the file "docs/a b.png" of the document folder.
 */
public final class InternalURIFetcher implements URIFetcher {

  private final @Nullable File file;

  private final String contentType;

  private final URIFetcherStatus status;

  /**
   * @param uri the URI of a document of this server
   * @param req the request it is fetched for: its servlet context knows the media types
   *
   * @throws URIException if the URI path is not a path of this server's documents
   */
  public InternalURIFetcher(URI uri, HttpServletRequest req) throws URIException {
    File f = toDocumentFile(uri);
    this.file = f.isDirectory() ? null : f;
    this.status = f.isFile() ? URIFetcherStatus.SUCCESS : URIFetcherStatus.NOT_FOUND;
    String type = uri.getType();
    if (type == null) type = req.getServletContext().getMimeType(f.getName());
    this.contentType = type != null ? type : "application/octet-stream";
  }

  /**
   * @return the folder holding the documents
   */
  public static File getDocumentFolder() {
    return new File(GlobalSettings.getString("documentFolder",
        new File(Settings.getDataFolder(), "documents").getPath()));
  }

  /**
   * Maps a URI of this server to the file of its document, which may not exist.
   *
   * @throws URIException if the URI path is not under the site prefix or leaves the document folder
   */
  public static File toDocumentFile(URI uri) throws URIException {
    String prefix = GlobalSettings.getSitePrefix() + "/";
    String path = uri.getPath();
    if (!path.startsWith(prefix))
      throw new URIException("URI " + uri.getId() + " is not a document of this server: " + path);
    // '+' is a plus sign in a path, not a space.
    String decoded = URLDecoder.decode(path.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
    Path folder = getDocumentFolder().toPath().toAbsolutePath().normalize();
    Path target = folder.resolve(decoded).normalize();
    if (!target.startsWith(folder) || target.equals(folder))
      throw new URIException("URI " + uri.getId() + " is outside the document folder: " + path);
    return target.toFile();
  }

  @Override
  public @Nullable File getFile() {
    return this.file;
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public long getLastModified() {
    return this.file != null ? this.file.lastModified() : 0L;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public String getStatusMessage() {
    return this.status == URIFetcherStatus.SUCCESS ? "OK" : "Document not found";
  }

  @Override
  public InputStream getContent() throws IOException {
    if (this.file == null) throw new IOException("No document file to read");
    return Files.newInputStream(this.file.toPath());
  }

  /**
   * Nothing to release: every stream handed out is closed by its reader.
   */
  @Override
  public void close() {
  }

}
