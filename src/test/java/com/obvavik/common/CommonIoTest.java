/*
 * Tests two auto-gzip output streams that hold plain bytes up to a threshold and switch to gzip
 * once more arrives, then the path helpers of Files and Locations and the content handling of
 * Resource. Compressed output is checked by decompressing it with GZIPInputStream, so it must be a
 * complete gzip stream after finish or close. The path checks pin which relative paths stay inside
 * a root folder and which raise an exception or give null.
 */
package com.obvavik.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.io.AutoGzipByteArrayOutputStream;
import com.obvavik.common.io.AutoGzipOutputStream;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The auto-gzip streams and the path rules of Files, Locations and Resource.
 */
class CommonIoTest {

  /**
   * Sixteen ASCII bytes, so slices of 10, 1 and 5 cover it exactly.
   */
  private static final byte[] DATA = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

  private static byte[] gunzip(byte[] gzip) throws IOException {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
      return in.readAllBytes();
    }
  }

  @Test
  void autoGzipByteArraySwitchesPastThreshold() throws IOException {
    AutoGzipByteArrayOutputStream small = new AutoGzipByteArrayOutputStream(10);
    // Exactly the threshold of 10 bytes does not trigger compression; only more than 10 does.
    small.write(DATA, 0, 10);
    small.close();
    assertFalse(small.isCompressed());
    assertArrayEquals("0123456789".getBytes(StandardCharsets.US_ASCII), small.toByteArray());

    AutoGzipByteArrayOutputStream big = new AutoGzipByteArrayOutputStream(10);
    big.write(DATA, 0, 10);
    // The eleventh byte passes the threshold, so the stream compresses from here, and fullSize
    // still counts all 16 uncompressed bytes.
    big.write('a');
    assertTrue(big.isCompressed());
    big.write(DATA, 11, 5);
    big.close();
    assertEquals(16, big.fullSize());
    assertArrayEquals(DATA, gunzip(big.toByteArray()));
  }

  @Test
  void autoGzipOutputSwitchesPastThreshold() throws IOException {
    AtomicInteger switches = new AtomicInteger();
    AtomicInteger closes = new AtomicInteger();
    // A target whose close only counts calls, so the test can see that closing the wrapper reaches
    // it while its bytes stay readable.
    ByteArrayOutputStream target = new ByteArrayOutputStream() {
      @Override
      public void close() {
        closes.incrementAndGet();
      }
    };
    // switchToGzip is overridden only to count how often the stream calls it.
    AutoGzipOutputStream out = new AutoGzipOutputStream(target, 10) {
      @Override
      public void switchToGzip() {
        switches.incrementAndGet();
      }
    };
    out.write(DATA, 0, 10);
    // Bytes up to the threshold are held back, so nothing reaches the target before finish.
    assertEquals(0, target.size());
    out.finish();
    assertArrayEquals("0123456789".getBytes(StandardCharsets.US_ASCII), target.toByteArray());
    assertEquals(0, switches.get());
    out.close();
    assertEquals(1, closes.get(), "closing the stream closes the wrapped one");

    target.reset();
    out = new AutoGzipOutputStream(target, 10) {
      @Override
      public void switchToGzip() {
        switches.incrementAndGet();
      }
    };
    // Writing one byte at a time crosses the threshold on the eleventh byte, and the switch is
    // made once.
    for (byte b : DATA) out.write(b);
    out.finish();
    assertTrue(out.isCompressed());
    assertEquals(1, switches.get());
    assertArrayEquals(DATA, gunzip(target.toByteArray()));

    // a negative threshold writes straight through, so finish adds nothing
    target.reset();
    out = new AutoGzipOutputStream(target, -1) {
      @Override
      public void switchToGzip() {
        switches.incrementAndGet();
      }
    };
    out.write(DATA, 0, 10);
    out.finish();
    assertArrayEquals("0123456789".getBytes(StandardCharsets.US_ASCII), target.toByteArray());
  }

  @Test
  void pathRules(@TempDir Path tmp) throws IOException {
    // root does not exist on disk until the Resource section creates its subfolder, so the path
    // checks before that run against absent files.
    File root = tmp.resolve("repo").toFile();
    File doc = new File(root, "a/b.xml");
    // Files: relative paths, descendants and escapes
    assertEquals("a/b.xml", Files.path(root, doc));
    assertEquals("a/b.xml", Files.safePath(root, doc));
    // repo2 shares the repo prefix as text but is a sibling, so it must be rejected, not taken as
    // a descendant.
    assertThrows(IllegalArgumentException.class, () -> Files.path(root, tmp.resolve("repo2/x").toFile()));
    assertThrows(IllegalArgumentException.class, () -> Files.safePath(root, tmp.resolve("repo2/x").toFile()));
    assertTrue(Files.isDescendantOf(root, doc));
    assertFalse(Files.isDescendantOf(root, root));
    // Dot-dot segments are resolved first: a/../b.xml stays inside, ../repo2 leaves it.
    assertTrue(Files.isDescendantOfSafe(root, "a/../b.xml"));
    assertFalse(Files.isDescendantOfSafe(root, "../repo2/b.xml"));
    assertEquals(doc, Files.descendantFile(root, "a/b.xml"));
    assertThrows(IOException.class, () -> Files.descendantFile(root, "../repo2/x"));
    // safeDescendantFile returns an absolute, normalized file, hence the comparison with the
    // absolute path.
    assertEquals(doc.toPath().toAbsolutePath(), Files.safeDescendantFile(root, "a/./b.xml").toPath());
    assertThrows(IllegalArgumentException.class, () -> Files.safeDescendantFile(root, "a/../../x"));
    assertThrows(IllegalArgumentException.class, () -> Files.descendantPath(Path.of("repo"), "a/../../x"));
    // Locations: flint locations inside the container
    assertEquals(doc, Locations.toFile(root, "/a/b.xml"));
    // Unlike Files, Locations keeps the dot-dot segments in the returned file while it stays
    // inside, and gives null once it escapes.
    assertEquals(new File(root, "a/../b.xml"), Locations.toFile(root, "a/../b.xml"));
    assertNull(Locations.toFile(root, "a/../../x.xml"));
    assertEquals("/a/b.xml", Locations.toLocation(root, doc));
    assertNull(Locations.toLocation(root, tmp.resolve("repo2/b.xml").toFile()));
    assertEquals("b.xml", Locations.getFilename("/a/b.xml"));
    assertEquals("/a/", Locations.getFolder("/a/b.xml"));
    assertEquals("", Locations.getFolder("b.xml"));
    // Resource: loaded or set content wins over the file
    java.nio.file.Files.createDirectories(doc.getParentFile().toPath());
    java.nio.file.Files.write(doc.toPath(), DATA);
    Resource resource = new Resource(doc);
    try (InputStream in = resource.streamContent()) {
      assertArrayEquals(DATA, in.readAllBytes());
    }
    assertTrue(resource.loadContent());
    assertArrayEquals(DATA, resource.getContent());
    resource.setContent(new byte[] { 1 });
    try (InputStream in = resource.streamContent()) {
      assertArrayEquals(new byte[] { 1 }, in.readAllBytes());
    }
    // A missing file makes loadContent return false rather than throw.
    assertFalse(new Resource(new File(root, "missing")).loadContent());
    // a copy to a bare file name goes to the working folder
    File copy = new File("copy-" + tmp.getFileName());
    try {
      Files.copy(doc, copy);
      assertArrayEquals(DATA, java.nio.file.Files.readAllBytes(copy.toPath()));
    } finally {
      copy.delete();
    }
  }
}
