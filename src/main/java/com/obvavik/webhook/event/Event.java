/*
 * Represents an immutable webhook event that EventBuilder creates once the builder holds an object
 * ID and an action that suits the subject. The event keeps a timestamp, the object's numeric and
 * public IDs, the action, an optional list of context groups, and optional object output rendered
 * ahead of time. Printing writes a "webevent" object containing the id, datetime and type, then
 * the groups the webhook includes, then the object. getBytes renders the same payload in the
 * webhook's format to measure its UTF-8 size. Printing without a webhook keeps every group.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Webhook;

import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A webhook event.
 *
 * <p>The event type is the object name followed by the action, for example
 * "uri.created" or "webhook.ping".
 */
public final class Event implements CacheElement, Serializable, UniversallyPrintable {

  @Serial
  private static final long serialVersionUID = 20260313L;

  private static final String DOT = ".";

  /**
   * Also returned as the cache time by cachedAt.
   */
  private final long timestamp;
  private final String id;
  private final String objectName;
  private final EventAction action;
  private final Long objectID;
  private final @Nullable String publicObjectID;
  private final @Nullable String publicObjectID2;
  private final @Nullable Collection<EventGroup> groups;
  /**
   * Object output rendered by the builder; null when the builder only received minimal
   * identifiers.
   */
  private final @Nullable UniversalHolder output;

  /**
   * Only EventBuilder.build calls this, after it has checked the object ID and the action; the
   * assert runs only when assertions are enabled.
   */
  Event(EventBuilder builder) {
    // Object ID should be set
    assert builder.getObjectID() != null;
    this.timestamp = builder.getTimestamp();
    this.objectID = builder.getObjectID();
    // The object ID joined to nanoTime, e.g. object 42 at 123456789 gives "42.123456789".
    this.id = this.objectID +DOT+ System.nanoTime();
    this.publicObjectID = builder.getPublicObjectID();
    this.publicObjectID2 = builder.getPublicObjectID2();
    this.objectName = builder.getObjectName();
    this.action = builder.getAction();
    this.output = builder.getOutput();
    // List.copyOf takes an unmodifiable snapshot, so later contextGroup calls on the builder do
    // not change this event; it rejects null elements.
    this.groups = builder.getGroups() == null? null : List.copyOf(builder.getGroups());
  }

  @Override
  public long cachedAt() {
    return this.timestamp;
  }

  public String getID() {
    return this.id;
  }

  public Long getObjectID() {
    return this.objectID;
  }

  public @Nullable String getPublicObjectID() {
    return this.publicObjectID;
  }

  public boolean isPing() {
    return this.action == EventAction.PING;
  }

  /**
   * For example, object name "uri" with CREATED gives "uri.created".
   */
  public String getEventType() {
    return this.objectName + DOT + this.action.value();
  }

  public @Nullable Collection<EventGroup> getEventGroups() {
    return this.groups;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void print(OutputPrinter out, @Nullable Webhook webhook) {
    out.startObject("webevent");
    out.field("id", this.id);
    out.field("datetime", ISO8601.DATETIME.format(this.timestamp));
    out.field("type", getEventType());
    // groups
    printGroups(out, webhook);
    // Object
    printObject(out, webhook);
    out.endObject();
  }

  private void printObject(OutputPrinter out, @Nullable Webhook webhook) {

    // Print a minimal object when the stored output is not available or not applicable to the webhook payload
    if (webhook != null && webhook.getObject() != Webhook.Payload.BASIC || this.output == null) {

      // Special case for server events which don't have an object
      if (Subject.SERVER.matchesValue(this.objectName)) {
        // Server events print no object element at all.
        return;
      }
      // For groups properties, we'd expect the output to not be null
      if (Subject.GROUPPROPERTIES.matchesValue(this.objectName)) {
        // Without stored output, group properties print an empty "properties" element.
        out.startObject("properties");
        out.endObject();
        return;
      }
      out.startObject(this.objectName);

      // Publication doesn't have an ID
      if (!Subject.PUBLICATION.matchesValue(this.objectName)) {
        // Publications skip the numeric id; their public ID is printed under "id" through
        // toPublicIDName.
        out.field("id", this.objectID.longValue());
      }

      if (this.publicObjectID != null) {
        String name = toPublicIDName();
        if (name == null) {
          // When the object has no known field name, the error is logged and the field is omitted,
          // but the rest of the object is still printed.
          LoggerFactory.getLogger(Event.class).error("No public ID name for object {}", this.objectName);
        } else {
          out.field(name, this.publicObjectID);
        }
      }

      if (this.publicObjectID2 != null) {
        String name = toPublicID2Name();
        if (name == null) {
          LoggerFactory.getLogger(Event.class).error("No public ID 2 name for object {}", this.objectName);
        } else {
          out.field(name, this.publicObjectID2);
        }
      }

      out.endObject();
      return;
    }

    // get the output
    this.output.print(out);
  }

  private void printGroups(OutputPrinter out, @Nullable Webhook webhook) {
    // Null or empty groups print nothing, not even an empty collection.
    if (this.groups == null || this.groups.isEmpty()) return;

    // We need to filter them
    Collection<EventGroup> myGroups = new ArrayList<>();
    for (EventGroup group : this.groups) {
      // With no webhook, every group is kept.
      if (webhook == null || webhook.includeGroup(group.name)) {
        myGroups.add(group);
      }
    }

    // If the filter removes every group, no "event" collection is written.
    if (!myGroups.isEmpty()) {
      out.startCollection("event");
      for (EventGroup group : myGroups) {
        group.print(out);
      }
      out.endCollection();
    }
  }

  public int getBytes(Webhook webhook) {
    // Any format other than XML is rendered as JSON; the whole payload is rendered again on each
    // call.
    OutputPrinter o = webhook.getFormat() == Webhook.Format.XML? new XMLOutputPrinter() : new JSONOutputPrinter();
    print(o, webhook);
    return o.toString().getBytes(StandardCharsets.UTF_8).length;
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * @return The name to use for the public ID; {@code null} if we don't know it for the object
   */
  private @Nullable String toPublicIDName() {
      // Gives the field name for the public ID, e.g. "member" gives "username".
      return switch (this.objectName) {
          case "uri" -> "docid";
          case "publication" -> "id";
          case "member" -> "username";
          case "groupfolder" -> "path";
          case "group", "project", "webhook" -> "name";
          default -> null;
      };
  }

  /**
   * @return The name to use for the public ID2; {@code null} if we don't know it for the object
   */
  private @Nullable String toPublicID2Name() {
    if ("uri".equals(this.objectName)) return "path";
    if ("member".equals(this.objectName)) return "email";
    return null;
  }

  /**
   * A context group attached to the event; the compact constructor rejects a null name.
   */
  public record EventGroup(long id, String name) implements Serializable, UniversallyPrintable {

    @Serial
    private static final long serialVersionUID = 20260313L;

      public EventGroup{
        Objects.requireNonNull(name);
      }

      @Override
    public void print(OutputPrinter out) {
        out.startObject("group");
        out.field("id", this.id);
        out.field("name", this.name);
        out.endObject();
      }
    }
  }
