package com.obvavik.base.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser and platform named by a User-Agent header, as far as the common browsers tell.
 */
public final class UserAgent {

  /** Browser tokens, most specific first: [name, type, pattern of the version]. */
  private static final String[][] BROWSERS = {
      {"Edge", "browser", "Edg(?:e|A|iOS)?/(\\d+)"},
      {"Opera", "browser", "(?:OPR|Opera)/(\\d+)"},
      {"Firefox", "browser", "(?:Firefox|FxiOS)/(\\d+)"},
      {"Chrome", "browser", "(?:Chrome|CriOS)/(\\d+)"},
      {"Safari", "browser", "Version/(\\d+).*Safari/"},
      {"Internet Explorer", "browser", "(?:MSIE |Trident/.*rv:)(\\d+)"},
      {"curl", "tool", "curl/(\\d+)"},
      {"Java", "tool", "Java(?:-http-client)?/(\\d+)"},
      {"Bot", "robot", "(?i)(?:bot|crawler|spider)(?:/(\\d+))?"}
  };

  /** Platform tokens: [name, device type, pattern of the version]. */
  private static final String[][] PLATFORMS = {
      {"Windows", "computer", "Windows NT ([\\d.]+)"},
      {"Android", "mobile", "Android ([\\d.]+)"},
      {"iOS", "mobile", "(?:iPhone|iPad|iPod).*OS ([\\d_]+)"},
      {"macOS", "computer", "Mac OS X ([\\d_.]+)"},
      {"Linux", "computer", "Linux()"}
  };

  private final String browser;
  private final String browserType;
  private final String browserMajorVersion;
  private final String platform;
  private final String platformVersion;
  private final String deviceType;

  private UserAgent(String[] browser, String[] platform) {
    this.browser = browser[0];
    this.browserType = browser[1];
    this.browserMajorVersion = browser[2];
    this.platform = platform[0];
    this.deviceType = platform[1];
    this.platformVersion = platform[2].replace('_', '.');
  }

  /**
   * @param header the value of the User-Agent header
   *
   * @return what the header names ("unknown" for what it does not tell).
   */
  public static UserAgent fromString(String header) {
    return new UserAgent(find(BROWSERS, header), find(PLATFORMS, header));
  }

  private static String[] find(String[][] candidates, String header) {
    for (String[] c : candidates) {
      Matcher m = Pattern.compile(c[2]).matcher(header);
      if (m.find()) return new String[] {c[0], c[1], m.group(1) != null ? m.group(1) : ""};
    }
    return new String[] {"unknown", "unknown", ""};
  }

  public String getBrowser() {
    return this.browser;
  }

  /**
   * @return "browser", "tool", "robot" or "unknown".
   */
  public String getBrowserType() {
    return this.browserType;
  }

  public String getBrowserMajorVersion() {
    return this.browserMajorVersion;
  }

  /**
   * @return "computer", "mobile" or "unknown".
   */
  public String getDeviceType() {
    return this.deviceType;
  }

  public String getPlatform() {
    return this.platform;
  }

  public String getPlatformVersion() {
    return this.platformVersion;
  }

}
