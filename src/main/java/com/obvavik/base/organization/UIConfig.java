package com.obvavik.base.organization;

/**
 * How the organization wants the user interface to look.
 */
public final class UIConfig {

  /**
   * The themes of the user interface.
   */
  public enum Theme {
    DEFAULT, LIGHT, DARK;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }

  private final Theme theme;

  private final String headerXML;

  UIConfig(Theme theme, String headerXML) {
    this.theme = theme;
    this.headerXML = headerXML;
  }

  public Theme getTheme() {
    return this.theme;
  }

  /**
   * @return the XML to show in the header of the pages (empty if none).
   */
  public String getHeaderXML() {
    return this.headerXML;
  }

}
