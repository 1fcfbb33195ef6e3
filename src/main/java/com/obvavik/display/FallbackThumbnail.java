package com.obvavik.display;

import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.util.MD5;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The SVG placeholder shown instead of a thumbnail: a page icon for documents with no thumbnail
 * of their own, or a cover made of a background colour and the document title.
 */
public final class FallbackThumbnail {

  /** Placeholders are the same for the whole run, so they date from the start. */
  private static final long LAST_MODIFIED = System.currentTimeMillis() / 1000 * 1000;

  private static final String GENERIC_COLOR = "#eceff1";

  private static final String COVER_COLOR = "#3f6fa8";

  private static final int LINE_LENGTH = 18;

  private static final int MAX_LINES = 5;

  private FallbackThumbnail() {}

  /**
   * The kind of placeholder.
   */
  public enum Type {

    /** A page icon. */
    GENERIC,

    /** A cover for a PSML document: the title on a background colour. */
    PSML_NO_COVER

  }

  /**
   * A placeholder image and what HTTP needs to know about it.
   *
   * @param bytes the SVG as UTF-8
   */
  public record GeneratedImage(String mediaType, long lastModified, String eTag, byte[] bytes)
      implements EntityInfo {
  }

  /**
   * @param type            the kind of placeholder
   * @param backgroundColor a colour as <code>#rrggbb</code>, or <code>null</code> for the default
   * @param title           the text of a cover, or <code>null</code>
   *
   * @return the placeholder image
   */
  public static GeneratedImage get(Type type, @Nullable String backgroundColor, @Nullable String title) {
    String bg = backgroundColor != null && backgroundColor.matches("#[0-9a-fA-F]{6}") ? backgroundColor
        : type == Type.GENERIC ? GENERIC_COLOR : COVER_COLOR;
    String ink = isLight(bg) ? "#263238" : "#ffffff";
    StringBuilder svg = new StringBuilder();
    svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"400\" viewBox=\"0 0 300 400\">");
    svg.append("<rect width=\"300\" height=\"400\" fill=\"").append(bg).append("\"/>");
    if (type == Type.GENERIC) {
      svg.append("<path d=\"M100 120h70l30 30v130h-100z\" fill=\"none\" stroke=\"").append(ink)
          .append("\" stroke-width=\"6\" stroke-linejoin=\"round\"/>");
      svg.append("<path d=\"M170 120v30h30\" fill=\"none\" stroke=\"").append(ink).append("\" stroke-width=\"6\"/>");
    }
    List<String> lines = wrap(title == null ? "" : title.trim());
    int y = 200 - (lines.size() - 1) * 17;
    for (String line : lines) {
      svg.append("<text x=\"150\" y=\"").append(y).append("\" fill=\"").append(ink)
          .append("\" font-family=\"sans-serif\" font-size=\"26\" text-anchor=\"middle\">")
          .append(escape(line)).append("</text>");
      y += 34;
    }
    svg.append("</svg>");
    String text = svg.toString();
    return new GeneratedImage("image/svg+xml;charset=UTF-8", LAST_MODIFIED, '"' + MD5.hash(text) + '"',
        text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Splits the title into lines at spaces; the last line ends with an ellipsis when text is left.
   */
  private static List<String> wrap(String title) {
    List<String> lines = new ArrayList<>();
    StringBuilder line = new StringBuilder();
    for (String word : title.split("\\s+")) {
      if (word.isEmpty()) continue;
      if (!line.isEmpty() && line.length() + 1 + word.length() > LINE_LENGTH) {
        lines.add(line.toString());
        line.setLength(0);
      }
      if (!line.isEmpty()) line.append(' ');
      line.append(word.length() > LINE_LENGTH ? word.substring(0, LINE_LENGTH - 1) + "\u2026" : word);
    }
    if (!line.isEmpty()) lines.add(line.toString());
    if (lines.size() > MAX_LINES) {
      lines = new ArrayList<>(lines.subList(0, MAX_LINES));
      lines.set(MAX_LINES - 1, lines.get(MAX_LINES - 1) + "\u2026");
    }
    return lines;
  }

  private static boolean isLight(String color) {
    int rgb = Integer.parseInt(color.substring(1), 16);
    // Perceived brightness (ITU-R BT.601 weights), 0 to 255.
    double luma = 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
    return luma > 160;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

}
