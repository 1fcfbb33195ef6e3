package com.obvavik.base.logback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Marker;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.encoder.EncoderBase;
import ch.qos.logback.core.sift.AbstractDiscriminator;

/**
 * Writes the entries of an {@link XLoggerAdaptor} as XML, one element a line:
 *
 * <pre>{@code <entry datetime="2025-01-31T13:15:00.000" level="INFO" ticket=".." groupid=".." group=".."
 *        user=".." title=".." type="START">...toXMLLog...</entry>}</pre>
 *
 * <p>Attributes whose value is null are left out. A "comment" entry becomes an XML comment and a
 * "silent" entry (only there to roll the file over) writes nothing.</p>
 */
public final class XLogEncoder extends EncoderBase<ILoggingEvent> {

  @Override
  public byte @Nullable[] headerBytes() {
    return null;
  }

  @Override
  public byte @Nullable[] footerBytes() {
    return null;
  }

  @Override
  public byte[] encode(ILoggingEvent event) {
    StringBuilder out = new StringBuilder();
    String datetime = LocalDateTime.ofInstant(Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault()).toString();
    if (hasMarker(event, "silent")) return new byte[0];
    if (hasMarker(event, "comment")) {
      out.append("<!-- ").append(datetime).append(' ').append(event.getFormattedMessage().replace("--", "- -")).append(" -->\n");
      return out.toString().getBytes(StandardCharsets.UTF_8);
    }
    out.append("<entry");
    attribute(out, "datetime", datetime);
    attribute(out, "level", event.getLevel().toString());
    Object[] args = event.getArgumentArray();
    try {
      if (args != null && args.length > 0 && args[0] instanceof XLoggable xlog) {
        attribute(out, "ticket", xlog.getTicket());
        attribute(out, "groupid", xlog.getGroupID() != null ? xlog.getGroupID().toString() : null);
        attribute(out, "group", xlog.getGroup());
        attribute(out, "user", xlog.getUser());
        attribute(out, "title", xlog.getTitle());
        attribute(out, "type", xlog.getType() != null ? xlog.getType().name() : null);
        out.append('>');
        xlog.toXMLLog(out);
      } else {
        out.append('>').append(escape(event.getFormattedMessage()));
      }
    } catch (IOException ex) {
      // A StringBuilder does not throw
      throw new IllegalStateException(ex);
    }
    IThrowableProxy cause = event.getThrowableProxy();
    if (cause != null) {
      out.append("<stacktrace>").append(escape(ThrowableProxyUtil.asString(cause))).append("</stacktrace>");
    }
    out.append("</entry>\n");
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static boolean hasMarker(ILoggingEvent event, String name) {
    List<Marker> markers = event.getMarkerList();
    if (markers == null) return false;
    for (Marker marker : markers) {
      if (marker.contains(name)) return true;
    }
    return false;
  }

  private static void attribute(StringBuilder out, String name, @Nullable String value) {
    if (value != null) out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
  }

  /**
   * @return the text with the XML special characters escaped, usable in text and attributes.
   */
  static String escape(String text) {
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Sorts the events of the "OBVAVIK.*" loggers by module: the lower-case last part of the logger
   * name, e.g. "access" for "OBVAVIK.Access", as the {@code xlog} property of the sifted appender.
   */
  public static final class Module extends AbstractDiscriminator<ILoggingEvent> {

    @Override
    public String getDiscriminatingValue(ILoggingEvent event) {
      String name = event.getLoggerName();
      return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    @Override
    public String getKey() {
      return "xlog";
    }

  }

}
