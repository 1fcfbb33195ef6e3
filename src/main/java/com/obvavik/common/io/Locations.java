package com.obvavik.common.io;

import java.io.File;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * A few useful static methods to work with Flint File and their location.
 */
public final class Locations {

  private Locations() {
  }

  /**
   * Returns the location for a flint file relative to a container directory.
   *
   * <b>Note</b>: this method only works for files contained <i>within</i> the container
   *
   * @param container The container directory, for example, the repository folder.
   * @param location  The location of the flint file, for example <code>/folder-a/document1.xml</code>.
   * @return The corresponding file or <code>null</code> if the location relative falls outside the container.
   */
  public static @Nullable File toFile(File container, String location) {
    // The location is joined under the container even when it starts with "/", as in
    // "/folder-a/document1.xml".
    File f = new File(container, location);
    // Locations without ".." are returned without touching the file system. Only those containing
    // ".." go through the normalized path check.
    if (isSafe(location)) {
      return f;
    }
    return isDescendantOf(container, f)? f : null;
  }

  /**
   * Returns the relative path for a flint file relative to a container directory;
   * or <code>null</code> if the location relative falls outside the container.
   *
   * @param container The container directory, for example, the repository folder.
   * @param file      The file.
   *
   * @return The corresponding location or <code>null</code> if the
   * location relative falls outside the container.
   */
  public static @Nullable String toLocation(File container, @Nullable File file) {
    // Paths as given are compared first, by whole names. The result keeps its leading separator,
    // so container "repo" and file "repo/a/b.xml" give "/a/b.xml".
    if (file == null) return null;

    // Case when the container path is really part of the file
    if (file.toPath().startsWith(container.getPath())) {
      return file.getPath().substring(container.getPath().length()).replace('\\', '/');
    }

    // Now check with absolute path
    File c = container.isAbsolute() ? container : container.getAbsoluteFile();
    File f = file.isAbsolute() ? file : file.getAbsoluteFile();
    if (f.toPath().startsWith(c.getPath())) {
      return f.getPath().substring(c.getPath().length()).replace('\\', '/');
    }
    return null;
  }

  /**
   * Returns <code>true</code> if the specified file is contained in the container folder (directly or indirectly)
   *
   * @param container The container file (expected to be a directory)
   * @param file      A given file
   *
   * @return <code>true</code> if the file is contained (directly or indirectly) in the container folder;
   * <code>false</code> otherwise
   */
  public static boolean isDescendantOf(File container, File file) {
    // This is a lexical, whole-name comparison, so the container counts as its own descendant.
    Path c = container.toPath().toAbsolutePath().normalize();
    Path f = file.toPath().toAbsolutePath().normalize();
    return f.startsWith(c);
  }

  /**
   * Checks if the given location contains "..", otherwise returns true.
   *
   * @param location the location to check
   * @return true if and only if the given location does not contains "..", false otherwise
   */
  public static boolean isSafe(String location) {
    // Any occurrence of ".." is refused, including names like "a..b".
    return !location.contains("..");
  }

  /**
   * Gets the file name of a given flint file location.
   *
   * @param location the location of the file
   * @return the file name
   */
  public static String getFilename(String location) {
    // A location with no separator gives -1 here, so the whole string is the name.
    // "/folder-a/doc.xml" gives "doc.xml".
    int index = indexOfLastSeparator(location);
    return location.substring(index + 1);
  }

  /**
   * Gets the folder path of a given flint file location.
   *
   * @param location the location of the file
   * @return the folder path or an empty string if the file is directly located in root folder of the repository
   */
  public static String getFolder(String location) {
    int index = indexOfLastSeparator(location);
    // The folder keeps its trailing separator: "/folder-a/doc.xml" gives "/folder-a/".
    return location.substring(0, index + 1);
  }

  /**
   * Get last index of last separator in given filename.
   *
   * @param filename A given filename
   * @return the index of the last separator in the filename, or -1 if no separator in the filename
   */
  private static int indexOfLastSeparator(final String filename) {
    final int lastUnixPos = filename.lastIndexOf('/');
    final int lastWindowsPos = filename.lastIndexOf('\\');
    return Math.max(lastUnixPos, lastWindowsPos);
  }

}
