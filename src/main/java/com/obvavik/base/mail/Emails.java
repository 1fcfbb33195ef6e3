package com.obvavik.base.mail;

import com.obvavik.common.properties.GlobalSettings;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Rules about the emails the program sends.
 */
public final class Emails {

  /** An address: local part, '@', a domain with at least one dot. */
  private static final Pattern ADDRESS = Pattern.compile("^[^@\\s<>()\",;]+@[^@\\s<>()\",;]+\\.[^@\\s<>()\",;.]+$");

  private Emails() {}

  /**
   * @return <code>true</code> if no mail server is set (global setting <code>mailHost</code>) or
   *         emails are turned off (<code>emailsDisabled=true</code>).
   */
  public static boolean areDisabled() {
    String host = GlobalSettings.get("mailHost");
    return host == null || host.isEmpty() || GlobalSettings.getBoolean("emailsDisabled", false);
  }

  /**
   * @return <code>true</code> if the value is a plain email address, such as "jo@example.org".
   */
  public static boolean isAddress(@Nullable String value) {
    return value != null && ADDRESS.matcher(value).matches();
  }

}
