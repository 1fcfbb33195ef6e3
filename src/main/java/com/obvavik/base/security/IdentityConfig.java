package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * How members sign in besides their password, from the global settings:
 * <ul>
 *   <li><code>identityPortalHref</code>, <code>identityPortalTitle</code> and
 *   <code>identityPortalDisplay</code> (link or button): the sign-in portal shown on the pages;</li>
 *   <li><code>identityDomains</code>: the email domains whose members may sign in with an ID
 *   token from an identity provider (comma-separated);</li>
 *   <li><code>identityOnlyDomains</code>: the email domains whose members may only sign in that
 *   way, not with a password.</li>
 * </ul>
 */
public final class IdentityConfig {

  /**
   * A sign-in portal.
   */
  public static final class Portal {

    private final String href;
    private final String title;
    private final Display display;

    Portal(String href, String title, Display display) {
      this.href = href;
      this.title = title;
      this.display = display;
    }

    public String getHref() {
      return this.href;
    }

    public String getTitle() {
      return this.title;
    }

    public Display getDisplay() {
      return this.display;
    }
  }

  /**
   * How the portal is shown.
   */
  public enum Display {
    LINK, BUTTON
  }

  private IdentityConfig() {}

  static IdentityConfig getInstance() {
    return new IdentityConfig();
  }

  /**
   * @return the sign-in portal, or <code>null</code> if none is set.
   */
  public @Nullable Portal getPortal() {
    String href = GlobalSettings.get("identityPortalHref");
    if (href == null || href.isEmpty()) return null;
    String display = GlobalSettings.getString("identityPortalDisplay", "link").toUpperCase(Locale.ROOT);
    return new Portal(href, GlobalSettings.getString("identityPortalTitle", href),
        "BUTTON".equals(display) ? Display.BUTTON : Display.LINK);
  }

  /**
   * @return whether the member with this email may sign in with an ID token.
   */
  public boolean allowsIDTokenForEmail(@Nullable String email) {
    return domains("identityDomains").contains(domain(email)) || !allowsPasswordForEmail(email);
  }

  /**
   * @return whether the member with this email may sign in with a password.
   */
  public boolean allowsPasswordForEmail(@Nullable String email) {
    return !domains("identityOnlyDomains").contains(domain(email));
  }

  private static String domain(@Nullable String email) {
    return email != null ? email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT) : "";
  }

  private static Set<String> domains(String setting) {
    return Arrays.stream(GlobalSettings.getString(setting, "").split(","))
        .map(d -> d.trim().toLowerCase(Locale.ROOT)).filter(d -> !d.isEmpty()).collect(Collectors.toSet());
  }

}
