package com.obvavik.webhook.event;

import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An event action item
 */
public enum EventAction {
  /**
   * Each constant lists the only subjects it applies to; EventBuilder.build rejects any other
   * pairing, e.g. ARCHIVED with MEMBER.
   */
  CREATED(Subject.URI, Subject.COMMENT, Subject.GROUP, Subject.GROUPFOLDER, Subject.MEMBERSHIP, Subject.MEMBER, Subject.PROJECT, Subject.PUBLICATION),
  MODIFIED(Subject.URI, Subject.COMMENT, Subject.GROUP, Subject.GROUPFOLDER, Subject.GROUPPROPERTIES, Subject.MEMBERSHIP, Subject.MEMBER, Subject.PROJECT, Subject.PUBLICATION),
  ARCHIVED(Subject.URI, Subject.COMMENT, Subject.GROUP, Subject.PROJECT),
  DELETED(Subject.URI, Subject.COMMENT, Subject.GROUP, Subject.GROUPFOLDER, Subject.MEMBERSHIP, Subject.MEMBER, Subject.PROJECT, Subject.PUBLICATION),
  UNARCHIVED(Subject.COMMENT),
  UPDATED(Subject.TASK, Subject.WORKFLOW),
  PING(Subject.WEBHOOK),
  STARTED(Subject.SERVER);

  private final Set<Subject> supportedObjects;
  private final String value;

  EventAction(Subject... supported) {
    this.supportedObjects = Set.of(supported);
    // The value is the lower-cased constant name, e.g. "created", used in event types such as
    // "uri.created" and matched by of().
    this.value = this.name().toLowerCase(Locale.ROOT);
  }

  /**
   * @param subject A subject
   * @return {@code true} if this action supports this subject; {@code false} otherwise
   */
  public boolean supportsObject(Subject subject) {
    return this.supportedObjects.contains(subject);
  }

  /**
   * @param subject A subject name
   * @return {@code true} if this action supports this subject; {@code false} otherwise
   */
  public boolean supportsObject(String subject) {
    for (Subject s : this.supportedObjects) {
      // Compares against each subject's string value, so the match is exact and case-sensitive.
      if (s.value().equals(subject)) return true;
    }
    return false;
  }

  /**
   * @return The action for this event
   */
  public String value() {
    return this.value;
  }

  /**
   * Get the action by its name
   *
   * @param action The name of the action
   *
   * @return The action; or {@code null} if no action matches the name
   */
  public static @Nullable EventAction of(@Nullable String action) {
    // Null or empty gives null; matching is exact, so "Created" also gives null.
    if (action == null || action.isEmpty()) return null;
    for (EventAction a : values()) {
      if (action.equals(a.value)) return a;
    }
    return null;
  }

  @Override
  public String toString() {
    return this.value;
  }
}
