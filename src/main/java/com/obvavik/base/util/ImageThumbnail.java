package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A Thumbnail for the images the JDK can read (PNG, JPEG, GIF, BMP).
 *
 * <p>PNG and GIF images give a PNG thumbnail, which keeps transparency; other images give a JPEG.
 * An image already inside the box keeps its size.
 */
public class ImageThumbnail implements Thumbnail {

  /**
   * Default size of the thumbnail.
   */
  private static final int DEFAULT_SIZE = 200;

  private int height = DEFAULT_SIZE;

  private int width = DEFAULT_SIZE;

  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    if (height <= 0) throw new IllegalArgumentException("Thumbnail height must be positive: " + height);
    this.height = height;
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    if (width <= 0) throw new IllegalArgumentException("Thumbnail width must be positive: " + width);
    this.width = width;
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  @Override
  public boolean createThumbnail(File original, File thumbnail) throws IOException {
    try (InputStream in = Files.newInputStream(original.toPath())) {
      return createThumbnail(in, thumbnail);
    }
  }

  /**
   * @return <code>false</code> if the stream holds no image the JDK can read
   */
  @Override
  public boolean createThumbnail(InputStream in, File thumbnail) throws IOException {
    try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
      Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
      if (readers == null || !readers.hasNext()) return false;
      ImageReader reader = readers.next();
      try {
        reader.setInput(iis, true, true);
        String format = reader.getFormatName().toLowerCase();
        boolean png = "png".equals(format) || "gif".equals(format);
        BufferedImage image = reader.read(0);
        // Fit inside the box while keeping the ratio, e.g. 1000x500 in 400x400 gives 400x200.
        double scale = Math.min(1.0, Math.min((double) this.width / image.getWidth(),
            (double) this.height / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        try {
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
          // JPEG has no transparency: transparent parts turn white rather than black.
          g.drawImage(image, 0, 0, w, h, png ? null : Color.WHITE, null);
        } finally {
          g.dispose();
        }
        return ImageIO.write(scaled, png ? "png" : "jpeg", thumbnail);
      } finally {
        reader.dispose();
      }
    }
  }

}
