package com.obvavik.base.logback;

import com.obvavik.base.web.UserAgent;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Security log event.
 *
 * <p>This class is mutable; it is not expected to change after it has been constructed in {@link #parse(String)}.</p>
 *
 */
public final class SecurityEvent implements XMLWritable {

  /**
   * Lines shorter than this are rejected without scanning.
   */
  private static final int MIN_LINE_SIZE = 38;

  /**
   * These fields have no default and are assigned only in parse().
   */
  @SuppressWarnings("null") private String datetime;
  @SuppressWarnings("null") private String level;
  private String method = "GET";
  private String path = "/";
  private String ip = "0.0.0.0";
  private SecurityLog.EventType eventType = SecurityLog.EventType.OTHER;
  private String member = "";
  private String username = "anonymous";
  private String userAgent = "";
  // The 'message' in a security.log format varies according to event type.
  @SuppressWarnings("null") private String message;

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("event");
    // Timestamp: date + time
    xml.attribute("datetime", this.datetime);
    // Log level
    xml.attribute("level", this.level);
    // The method used
    xml.attribute("method", this.method);
    // The path accessed
    xml.attribute("path", this.path);
    // The IP
    xml.attribute("ip", this.ip);
    // Security log event type.
    xml.attribute("type", this.eventType.id());
    // Member the user belongs to
    xml.attribute("member", this.member);
    // Username
    xml.attribute("username", this.username);
    // Message. May differ according to type.
    xml.attribute("message", this.message);
    // The user-agent
    xml.attribute("user-agent", this.userAgent);
    // Derived from the raw user-agent string on every call.
    UserAgent ua = UserAgent.fromString(this.userAgent);
    xml.attribute("browser", ua.getBrowser());
    xml.attribute("browser-type", ua.getBrowserType());
    xml.attribute("browser-version", ua.getBrowserMajorVersion());
    xml.attribute("device-type", ua.getDeviceType());
    xml.attribute("platform", ua.getPlatform());
    xml.attribute("platform-version", ua.getPlatformVersion());
    xml.closeElement();
  }

  public SecurityLog.EventType getEventType() {
    return this.eventType;
  }

  public String getLevel() {
    return this.level;
  }

  /**
   * Parses a security log line. Format:&#160;{@code "yyyy-MM-dd HH:mm:ss,SSS LEVEL METHOD PATH IP TYPE MEMBER:USERNAME
   * "USER_AGENT" - MESSAGE"}
   * @param line the line to parse
   * @return parsed {@link SecurityEvent}, or {@code null} if the line could not be parsed
   */
  public static @Nullable SecurityEvent parse(@Nullable String line) {
    if (line == null || line.length() < MIN_LINE_SIZE) return null;
    final int len = line.length();
    int pos = 0;
    int end;

    // datetime: the date and the time, separated by a space
    end = line.indexOf(' ', line.indexOf(' ', pos) + 1);
    if (end < 0) return null;
    String datetime = line.substring(pos, end);
    pos = end + 1;

    // level
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String level = line.substring(pos, end);
    pos = end + 1;

    // method
    if (pos < len && line.charAt(pos) == ' ') {
      pos++;
    }
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String method = line.substring(pos, end);
    pos = end + 1;

    // path
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String path = line.substring(pos, end);
    pos = end + 1;

    // ip
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String ip = line.substring(pos, end);
    pos = end + 1;

    // type
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String type = line.substring(pos, end);
    pos = end + 1;

    // member:username
    end = line.indexOf(' ', pos);
    if (end < 0) return null;
    String memberUsername = line.substring(pos, end);
    pos = end + 1;
    // Without a colon the whole token is the username and the member is empty; "m1:u1" gives
    // member "m1" and username "u1".
    int colon = memberUsername.indexOf(':');
    String member = colon >= 0 ? memberUsername.substring(0, colon) : "";
    String username = colon >= 0 ? memberUsername.substring(colon + 1) : memberUsername;

    // user-agent (quoted)
    String userAgent = "";
    // The user agent is optional. Without an opening quote it stays empty and the search for " - "
    // starts here.
    if (pos < len && line.charAt(pos) == '"') {
      // The first quote after the opening one closes the value, so a user agent cannot contain a
      // double quote.
      int closeQuote = line.indexOf('"', pos + 1);
      if (closeQuote < 0) return null;
      userAgent = line.substring(pos + 1, closeQuote);
      pos = closeQuote + 1;
    }

    // skip ' - '
    int dashPos = line.indexOf(" - ", pos);
    if (dashPos < 0) return null;
    String message = line.substring(dashPos + 3);

    SecurityEvent event = new SecurityEvent();
    event.datetime = datetime;
    event.level = level;
    event.method = method;
    event.path = path;
    event.ip = ip;
    event.eventType = SecurityLog.EventType.fromId(type);
    event.member = member;
    event.username = username;
    event.userAgent = userAgent;
    event.message = message;
    return event;
  }

}
