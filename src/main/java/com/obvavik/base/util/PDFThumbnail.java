/*
 * Renders the first page of a PDF to a JPEG file scaled to fit a width and height box, and runs
 * the work on one shared background thread so that each call can be abandoned after a time limit.
 * The createThumbnail methods copy the current size and filename into a PDFThumbnailCreator,
 * submit it to the static pool and wait for its string result. A result of "success" maps to true;
 * "error", a timeout or an interruption all map to false.
 */
package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Thumbnail for PDF.
 *
 */
public class PDFThumbnail implements Thumbnail{

  static {
    // Use the pure Java CMYK conversion and the KCMS color management provider
    System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
    // System properties are process-wide, so these settings are visible to all code in the JVM
    // once this class is initialised, not just to this renderer.
    System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
  }

  /**
   * A default thumbnail creation timeout.
   * <p>
   * It represents the maximum time !in seconds! that a thread may spend creating a PDF thumbnail
   * before being cancelled.
   * </p>
   */
  public static final int MAX_SECONDS = 30;

  /**
   * Default size of the thumbnail.
   */
  private static final int DEFAULT_SIZE = 200;

  /**
   * The priority of the threads created for generating thumbnails.
   */
  private static final int THREAD_PRIORITY = Math.round(1.0f);

  /**
   * One worker for all instances, and the fixed pool queues extra tasks without bound, so a
   * request waits behind earlier ones and that waiting counts against the caller's MAX_SECONDS
   * limit.
   */
  private static final ExecutorService THREAD_POOL =
      Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "ps-pdf-thumbnail-creator");
        // Math.round(1.0f) is 1, equal to Thread.MIN_PRIORITY, the lowest priority Java allows.
        t.setPriority(THREAD_PRIORITY);
        return t;
      });

  private int height = DEFAULT_SIZE;

  private int width = DEFAULT_SIZE;

  /**
   * Used only in the worker's log messages; it stays null if setFilename is never called.
   */
  private @Nullable String filename = null;

  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    this.height = height;
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    this.width = width;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  @Override
  public boolean createThumbnail(File original, File thumbnail) throws IOException {
    try (InputStream in = new FileInputStream(original)) {
      return createThumbnail(in, thumbnail);
    }
  }

  @Override
  public boolean createThumbnail(InputStream in, File thumbnail) {
    // The creator receives width, height and filename by value, so setter calls made later do not
    // change a render that has already been submitted.
    PDFThumbnailCreator creator = new PDFThumbnailCreator(this.filename, in, thumbnail, this.width, this.height);
    Future<String> running = startThread(creator);

    try {
      return "success".equals(running.get(MAX_SECONDS, TimeUnit.SECONDS));
    } catch (TimeoutException ex) {
      // cancel(true) interrupts the worker if it is rendering, or keeps the task from starting if
      // it is still queued.
      running.cancel(true);
      return false;
    } catch (InterruptedException ex) {
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      running.cancel(true);
      return false;
    } catch (ExecutionException ex) {
      // should not happen, the call method catches all exceptions
      return false;
    }
  }

  private static Future<String> startThread(Callable<String> task) {
    return THREAD_POOL.submit(task);
  }

  /**
   * Renders the first page of a PDF as a JPEG thumbnail.
   */
  private static class PDFThumbnailCreator implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDFThumbnailCreator.class);

    private final @Nullable String filename;

    private final int height;

    private final int width;

    private final InputStream in;

    private final File thumbnail;

    private PDFThumbnailCreator(@Nullable String filename, InputStream in, File thumbnail, int width, int height) {
      this.filename = filename;
      this.width = width;
      this.height = height;
      this.in = in;
      this.thumbnail = thumbnail;
    }

    @Override
    public String call() {
      LOGGER.debug("Creating thumbnail ({}x{}) for PDF {}", this.width, this.height, this.filename);

      // The output file is opened before the PDF is parsed, so after a failure it may exist empty
      // or partly written; only the returned value tells whether the thumbnail is usable.
      try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(this.thumbnail))) {

        try (
            PDDocument document = Loader.loadPDF(new RandomAccessReadBuffer(in), IOUtils.createTempFileOnlyStreamCache())) {

          // Do not cache XObjects, the resource cache is not needed here
          document.setResourceCache(new DefaultResourceCache() {
            @Override
            public void put(COSObject indirect, PDXObject obj) {
            }
          });

          // Get the first page to get ratio
          PDRectangle page = document.getPage(0).getCropBox();
          // An int divided by a float gives float division. Example: a 200x200 box and an A4 crop
          // box of 595x842 points give 0.336 and 0.2375, and the smaller value keeps the whole
          // page inside the box, about 141x200 pixels. A PDF with no pages throws here, and the
          // catch below returns "error".
          float scaleWidth = this.width / page.getWidth();
          float scaleHeight = this.height / page.getHeight();
          float scale = Math.min(scaleHeight, scaleWidth);
          LOGGER.debug("Scale is {}", scale);
          PDFRenderer pdfRenderer = new PDFRenderer(document);
          // Subsampling lets PDFBox read large embedded images at reduced resolution, which suits
          // a small output.
          pdfRenderer.setSubsamplingAllowed(true);
          BufferedImage image = pdfRenderer.renderImage(0, scale, ImageType.RGB);
          ImageIOUtil.writeImage(image, "jpeg", bout);
        }
        return "success";
      } catch (Exception ex) {
        // Thread.interrupted() also clears the interrupt flag, so the pooled thread does not carry
        // it into its next task; the check only changes the log message, since both paths return
        // "error".
        if (Thread.interrupted()) {
          LOGGER.error("PDF creation interrupted for {}", this.filename, ex);
          return "error";
        }
        LOGGER.error("Failed to create PDF for {}", this.filename, ex);
        return "error";
      } finally {
        LOGGER.debug("Finished for {}!", this.filename);
      }
    }

  }
}
