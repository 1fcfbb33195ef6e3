package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thumbnail store: generated thumbnails are kept in the "thumbnails" folder of the program's
 * data folder, one file per URI and size, named <code>[uriid]-[size].[png|jpg]</code> inside a
 * sub-folder per thousand URI ids.
 */
public final class Thumbnails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);

  private Thumbnails() {}

  /**
   * @param mediatype a media type (parameters such as charset are ignored)
   *
   * @return <code>true</code> if documents of that media type can have a thumbnail of their own:
   *         images and PDF.
   */
  public static boolean hasThumbnail(@Nullable String mediatype) {
    return mediatype != null && (mediatype.startsWith("image/") || mediatype.startsWith("application/pdf"));
  }

  /**
   * Returns the file for the thumbnail of a URI, making its folder when needed.
   *
   * @param uriId     the id of the URI
   * @param mediatype the media type of the document: PNG and GIF images get a PNG thumbnail,
   *                  others a JPEG
   * @param size      the size of the thumbnail
   * @param existing  <code>true</code> to return the file only if it exists already
   *
   * @return the thumbnail file, or <code>null</code> if it does not exist and <code>existing</code>
   *         is set, or if its folder cannot be made
   */
  public static @Nullable File toThumbnailFile(long uriId, String mediatype, int size, boolean existing) {
    File folder = toFolder(uriId);
    File file = new File(folder, uriId + "-" + size + extension(mediatype));
    if (existing) return file.exists() ? file : null;
    if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
      LOGGER.error("Unable to create thumbnail folder {}", folder);
      return null;
    }
    return file;
  }

  /**
   * Deletes the thumbnails of every size that a URI got when its document had another type than
   * the given one: they are older than the document.
   */
  public static void deleteOldThumbnails(long uriId, String mediatype) {
    String current = extension(mediatype);
    File[] old = toFolder(uriId).listFiles((dir, name) ->
        name.startsWith(uriId + "-") && (name.endsWith(".png") || name.endsWith(".jpg")) && !name.endsWith(current));
    if (old == null) return;
    for (File f : old) {
      delete(f);
    }
  }

  /**
   * Deletes a thumbnail file, logging a failure.
   */
  public static void delete(File thumbnail) {
    try {
      Files.deleteIfExists(thumbnail.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete thumbnail {}", thumbnail, ex);
    }
  }

  private static File toFolder(long uriId) {
    return new File(new File(Settings.getDataFolder(), "thumbnails"), Long.toString(uriId / 1000));
  }

  private static String extension(String mediatype) {
    return mediatype.startsWith("image/png") || mediatype.startsWith("image/gif")
        || mediatype.startsWith("image/apng") ? ".png" : ".jpg";
  }

}
