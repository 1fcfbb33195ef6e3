/*
 * Lists subjects, each holding its name lower-cased; toString returns that value and matchesValue
 * compares it exactly.
 */
package com.obvavik.webhook.event;

import java.util.Locale;

public enum Subject {

  URI, COMMENT, TASK, WORKFLOW, GROUP, GROUPFOLDER, GROUPPROPERTIES, MEMBERSHIP, MEMBER, PROJECT, PUBLICATION, WEBHOOK, SERVER;

  private final String value;

  private Subject() {
    // Locale.ROOT keeps lower-casing independent of the default locale.
    this.value = name().toLowerCase(Locale.ROOT);
  }

  public String value() {
    return this.value;
  }

  public boolean matchesValue(String value) {
    return this.value.equals(value);
  }

  @Override
  public String toString() {
    return this.value;
  }
}
