package com.obvavik.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class containing some useful static methods when working with {@link java.io.File} objects.
 */
public final class Files {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Files.class);
  
  private Files() {}

  /**
   * Copies the source file to the output file.
   *
   * @param source  The source file
   * @param target  The output file
   * @param options Options relating to file attributes etc.
   * @throws IOException If an error occurs during copy (for instance the output stream).
   */
  public static void copy(File source, File target, CopyOption... options) throws IOException {
    // Missing parent folders are created so the copy can target a new directory. A failure to
    // create them surfaces from the copy itself.
    target.getAbsoluteFile().getParentFile().mkdirs();
    java.nio.file.Files.copy(source.toPath(), target.toPath(), options);
  }

  /**
   * Copies the content of the source file to the output stream.
   *
   * @param source The source file
   * @param out    The output stream
   * @throws IOException If an error occurs during copy (for instance the output stream).
   */
  public static void copy(File source, OutputStream out) throws IOException {
    java.nio.file.Files.copy(source.toPath(), out);
  }

  /**
   * Copies the content of the source stream to the output file.
   *
   * @param source The source file
   * @param out    The output stream
   * @throws IOException If an error occurs during copy (for instance the output stream).
   */
  public static void copy(InputStream source, File out) throws IOException {
    // No copy options are passed, so an existing target file makes this fail.
    java.nio.file.Files.copy(source, out.toPath());
  }


  /**
   * Deletes the file specified logging the exception if any occurs.
   *
   * @param f      The file to be deleted.
   * @param logger The logger to use for error
   */
  public static void delete(File f, Logger logger) {
    // A missing file is not an error. Failures are logged with the file name only and never
    // thrown.
    if (!f.exists()) return;
    try {
      java.nio.file.Files.delete(f.toPath());
    } catch (IOException ex) {
      logger.error("Unable to delete file {} due to: {}", f.getName(), ex.getMessage());
    }
  }

  /**
   * Deletes the file or directory specified recursively logging the exception if any occurs.
   *
   * @param file   The file or directory to be deleted.
   * @param logger The logger to use for error
   */
  public static void deleteTree(File file, Logger logger) {
    // A missing file or folder is not an error. Failures are logged with the name only and never
    // thrown.
    if (!file.exists()) return;
    try {
      if (file.isDirectory())
        deleteFolder(file);
      else
        java.nio.file.Files.delete(file.toPath());
    } catch (IOException ex) {
      logger.error("Unable to delete file {} due to: {}", file.getName(), ex.getMessage());
    }
  }

  /**
   * Deletes the directory specified recursively.
   *
   * @param path Filepath to be deleted.
   * @throws IOException If an error occurs relating to any file.
   */
  public static void deleteFolder(File path) throws IOException {
    // The walk is depth first. Files are deleted as they are visited, and each folder only once
    // its entries are gone.
    java.nio.file.Files.walkFileTree(path.toPath(), new SimpleFileVisitor<>() {

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        java.nio.file.Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, @Nullable IOException e) {
        // An unreadable entry stops the whole walk without throwing. Entries already deleted stay
        // deleted.
        return handleException(e);
      }

      private FileVisitResult handleException(@Nullable IOException ex) {
        if (ex != null) {
          LOGGER.error("Error deleting file: {}", ex.getMessage());
        }
        return FileVisitResult.TERMINATE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException e) throws IOException {
        // A folder whose listing failed is left in place and the walk stops.
        if (e != null) return handleException(e);
        java.nio.file.Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }

    });
  }

  /**
   * Returns the 'file.getPath()' string with 'root.getPath()' removed from the start of this string.
   * <p>If file is not contained within root, then an IllegalArgumentException is thrown.
   *
   * @param root The containing directory
   * @param file The file to determine the path for
   * @return the path
   * @throws IOException If there was an error applying getCanonicalPath on the files
   */
  public static String path(File root, File file) throws IOException {
    // Canonical paths resolve ".." and symbolic links before the prefix test.
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    if (Path.of(to).startsWith(from)) {
      // The root prefix is stripped, backslashes become slashes and a leading slash is dropped.
      // For root /data and file /data/a/b.xml this gives "a/b.xml", and for the root itself "".
      String path = to.substring(from.length()).replace("\\", "/");
      return path.startsWith("/") ? path.substring(1) : path;
    } else {
      throw new IllegalArgumentException("Cannot determine the path between the specified files.");
    }
  }

  /**
   * Returns the 'file.getPath()' string with 'root.getPath()' removed from the start of this string.
   * <p>If file is not contained within root, then an IllegalArgumentException is thrown.
   *
   * @param root The containing directory
   * @param file The file to determine the path for
   * @return the path
   */
  public static String safePath(File root, File file) {
    // Paths are normalized lexically: the file system is not read, no IOException is thrown and
    // links are not resolved.
    Path rootPath = root.toPath().toAbsolutePath().normalize();
    Path filePath = file.toPath().toAbsolutePath().normalize();
    // Path.startsWith compares whole name elements, so /data2/x is not under /data.
    if (filePath.startsWith(rootPath)) {
      return rootPath.relativize(filePath).toString().replace("\\", "/");
    } else {
      throw new IllegalArgumentException("Cannot determine the path between the specified files.");
    }
  }

  /**
   * Returns <code>true</code> if 'file' is contained within 'root' (directly or indirectly)
   * or <code>false</code> otherwise.
   *
   * <p>This calls {@link File#getCanonicalPath()} on each file.
   *
   * @param root The containing file to determine the "descendant status" of this <code>file</code>
   * @param file The file to determine the "descendant status" of this <code>root</code>
   * @return true if <code>file</code> is a descendant of <code>root</code>
   * @throws IOException If there was an error applying getCanonicalPath on the files
   */
  public static boolean isDescendantOf(File root, File file) throws IOException {
    String from = root.getCanonicalPath();
    String to = file.getCanonicalPath();
    // Appending the separator requires at least one more name element, so the root is not its own
    // descendant.
    return to.startsWith(from + File.separator);
  }

  /**
   * Returns <code>true</code> if 'file' is contained within 'root' (directly or indirectly)
   * or <code>false</code> otherwise.
   *
   * @param root The containing file to determine the "descendant status" of this <code>file</code>
   * @param file The file to determine the "descendant status" of this <code>root</code>
   * @return true if <code>file</code> is a descendant of <code>root</code>
   */
  public static boolean isDescendantOfSafe(File root, String file) {
    Path from = root.toPath().toAbsolutePath().normalize();
    // An absolute file string replaces the root when resolved. Normalizing removes ".." segments
    // before the check.
    Path to = from.resolve(file).normalize();
    // The root itself is not its own descendant, as in isDescendantOf.
    return !to.equals(from) && to.startsWith(from);
  }

  /**
   * The leading-dot test catches dot files where isHidden relies on a file attribute rather than
   * the name.
   */
  static final FileFilter ALL_READABLE_AND_VISIBLE      = (file) -> file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;
  static final FileFilter FILES_READABLE_AND_VISIBLE   = (file) -> file.isFile()      && file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;
  static final FileFilter FOLDERS_READABLE_AND_VISIBLE = (file) -> file.isDirectory() && file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;

  /**
   * @param dir the directory
   * @return a list of children (can be a file or directory)
   */
  public static List<File> children(File dir) {
    // listFiles returns null when dir is not a readable directory, which gives an empty list here.
    // The list returned is fixed size.
    @NonNull File @Nullable [] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * @param dir the directory
   * @return a list of all children files but not directories
   */
  public static List<File> childrenFiles(File dir) {
    @NonNull File @Nullable [] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * @param dir the directory
   * @return a list of all children directories but not files
   */
  public static List<File> childrenFolders(File dir) {
    @NonNull File @Nullable [] files = dir.listFiles(FOLDERS_READABLE_AND_VISIBLE);
    if (files == null) return Collections.emptyList();
    return Arrays.asList(files);
  }

  /**
   * @param dir        the directory
   * @param filesOnly  <code>true</code> to list only files, <code>false</code> to also list directories
   * @return a list of all children (directly or indirectly)
   */
  public static List<File> descendants(File dir, boolean filesOnly) {
    List<File> descendants = new ArrayList<>();
    // Every child is listed so that subfolders are descended into. filesOnly only decides whether
    // folders are added, each ahead of its own contents.
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          if (!filesOnly) descendants.add(file);
          descendants.addAll(descendants(file, filesOnly));
        }
        else {
          descendants.add(file);
        }
      }
    }
    return descendants;
  }

  /**
   * @param dir the directory
   * @return The number of children files (does not include folders)
   */
  public static int countChildrenFiles(File dir) {
    File[] files = dir.listFiles(FILES_READABLE_AND_VISIBLE);
    return files == null ? 0 : files.length;
  }

  /**
   * @param dir the directory
   * @return The number of children (direct only)
   */
  public static int countChildren(File dir) {
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    return files == null ? 0 : files.length;
  }

  /**
   * @param dir the directory
   * @return The number of descendants files (does not include folders)
   */
  public static int countDescendantsFiles(File dir) {
    // Folders are walked through but never counted.
    int total = 0;
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          total += countDescendantsFiles(file);
        }
        else {
          total++;
        }
      }
    }
    return total;
  }

  /**
   * @param dir the directory
   * @return The number of descendants (files and folders)
   */
  public static int countDescendants(File dir) {
    int total = 0;
    File[] files = dir.listFiles(ALL_READABLE_AND_VISIBLE);
    if (files != null) {
      for (File file : files) {
        // Each visible child counts once, and folders also add their own contents.
        total++;
        if (file.isDirectory()) {
          total += countDescendants(file);
        }
      }
    }
    return total;
  }

  /**
   * Get a file relative to a source directory applying path sanitising
   *
   * @param base The base folder for the path
   * @param path The filename, including possibly a path
   * @return The file with this path relative to the specified base folder
   * @throws IOException If the path results in a file outside the base folder
   */
  public static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    String baseCanonical = base.getCanonicalPath();
    String descendantCanonical = descendant.getCanonicalPath();
    // Compare whole path segments so that a sibling folder sharing the prefix is rejected
    String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
    // The base itself is accepted. Canonical paths resolve links, so a link inside base that
    // points elsewhere is rejected.
    if (!descendantCanonical.equals(baseCanonical) && !descendantCanonical.startsWith(basePrefix)) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IOException("Path results in a file outside base folder");
    } else {
      return descendant;
    }
  }

  /**
   * Get a path relative to a source path applying path sanitising
   *
   * @param base The base folder for the path
   * @param path The filename, including possibly a path
   * @return The path relative to the specified base folder
   * @throws IllegalArgumentException If the path results in a file outside the base folder
   */  
  public static Path descendantPath(Path base, String path) throws IllegalArgumentException {
    // The base is not made absolute, so a relative base is compared with a relative result. For
    // base "repo" and path "a/../../x" the result is "x", which is rejected.
    Path descendant = base.resolve(path).normalize();
    if (!descendant.startsWith(base.normalize())) {
      throw new IllegalArgumentException("Path results in a file outside base folder");
    } else {
      return descendant;
    }
  }

  /**
   * Lexical only: links are not resolved and no file is read. Outside paths raise
   * IllegalArgumentException rather than IOException.
   */
  public static File safeDescendantFile(File base, String path) {
    Path basePath       = base.toPath().toAbsolutePath().normalize();
    Path descendantPath = basePath.resolve(path).normalize();
    if (!descendantPath.startsWith(basePath)) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IllegalArgumentException("Path results in a file outside base folder");
    } else {
      return descendantPath.toFile();
    }
  }

}
