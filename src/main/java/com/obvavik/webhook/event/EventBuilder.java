package com.obvavik.webhook.event;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for building an {@link Event}.
 */
public final class EventBuilder {

  private static final String DOT = ".";

  private static final Logger LOGGER = LoggerFactory.getLogger(EventBuilder.class);

  private final long timestamp;
  private final EventAction action;
  private final Subject subject;
  private @Nullable Long objectID = null;
  private @Nullable String publicObjectID = null;
  private @Nullable String publicObjectID2 = null;
  private UniversalHolder.@Nullable Builder output = null;
  private @Nullable Collection<Event.EventGroup> groups = null;

  /**
   * @param subject The subject for this event
   * @param action  The action for this event
   */
  public EventBuilder(Subject subject, EventAction action) {
    // Uses the wall clock at construction time, not the time build() is called.
    this(System.currentTimeMillis(), subject, action);
  }

  /**
   * @param timestamp The timestamp of the event
   * @param subject   The subject for this event
   * @param action    The action for this event
   */
  public EventBuilder(long timestamp, Subject subject, EventAction action) {
    this.timestamp = timestamp;
    this.subject = subject;
    // Only the action is checked here; the subject is compared later by the setters and build().
    this.action = Objects.requireNonNull(action);
  }

  /**
   * @return The type for this event
   */
  public String getEventType() {
    return this.subject.value() +DOT+ this.action.value();
  }

  /**
   * @return The action for the event
   */
  public EventAction getAction() {
    return this.action;
  }

  /**
   * @return The timestamp for this builder
   */
  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * @return The printable output for this builder
   */
  public @Nullable UniversalHolder getOutput() {
    // Stays null when only the minimal setters were used, so Event then prints the minimal object.
    return this.output == null ? null : this.output.build();
  }

  /**
   * @return The main object ID
   */
  public @Nullable Long getObjectID() {
    return this.objectID;
  }

  /**
   * @return The main object name
   */
  public String getObjectName() {
    return this.subject.value();
  }

  /**
   * @return The public ID of the main object
   */
  public @Nullable String getPublicObjectID() {
    return this.publicObjectID;
  }

  /**
   * @return The second public ID of the main object
   */
  public @Nullable String getPublicObjectID2() {
    return this.publicObjectID2;
  }

  public @Nullable Collection<Event.EventGroup> getGroups() {
    return this.groups;
  }

  /**
   * Sets the main object for a "uri..." event type.
   *
   * @param uri The uri for this URI
   */
  public EventBuilder uri(URI uri) {
    // Only logs on a subject mismatch; the values below are still stored.
    checkObjectNameIs(Subject.URI);
    this.objectID = uri.getId();
    this.publicObjectID = uri.getDocID();
    this.publicObjectID2 = uri.getPath();
    // If a uri, we can immediately write the output here
    this.output = new UniversalHolder.Builder();
    // Closing the printer completes the captured output before the builder is returned.
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeURI(uri);
    }
    return this;
  }

  /**
   * The minimal overloads store IDs only and no output, so Event prints the id and public IDs
   * instead of the full object.
   */
  public EventBuilder uri(Long id, @Nullable String docid, String path) {
    return minimal(Subject.URI, id, docid, path);
  }

  /**
   * Sets the main object for a "member..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param member The member
   */
  public EventBuilder member(Member member) {
    checkObjectNameIs(Subject.MEMBER);
    this.objectID = member.getId();
    this.publicObjectID = member.getUsername();
    // When MemberRule reports no email, the second public ID is null and no "email" field is
    // printed.
    this.publicObjectID2 = MemberRule.hasEmail(member) ? member.getEmail() : null;
    // If a member, we can immediately write the output here
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMember(member, true);
    }
    return this;
  }

  public EventBuilder member(Long id, String username, String email) {
    return minimal(Subject.MEMBER, id, username, email);
  }

  /**
   * Sets the main object for a "group..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param group The group
   */
  public EventBuilder group(Group group) {
    checkObjectNameIs(Subject.GROUP);
    this.objectID = group.getId();
    this.publicObjectID = group.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroup(group);
    }
    return this;
  }

  public EventBuilder group(Long id, String name) {
    return minimal(Subject.GROUP, id, name, null);
  }

  /**
   * Sets the main object for a group properties event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param group The group
   * @param db    The database connection
   */
  public EventBuilder groupProperties(Group group, Database db) {
    checkObjectNameIs(Subject.GROUPPROPERTIES);
    this.objectID = group.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      try {
        // Properties are printed straight into the holder; a load failure is logged, not thrown,
        // and the event is still built with whatever was written.
        GroupProperties.print(group, db, this.output);
      } catch (IOException | QueryFailedException ex) {
        LOGGER.error("Failed to load properties for group {}", group.getName(), ex);
      }
    }
    return this;
  }

  /**
   * Sets the main object for a "project..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param project The project
   */
  public EventBuilder project(Group project) {
    checkObjectNameIs(Subject.PROJECT);
    this.objectID = project.getId();
    this.publicObjectID = project.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroup(project, true, false, false);
    }
    return this;
  }

  public EventBuilder project(Long id, String name) {
    return minimal(Subject.PROJECT, id, name, null);
  }

  /**
   * Sets the main object for a "groupfolder..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param groupuri The group URI (folder)
   */
  public EventBuilder groupfolder(GroupURI groupuri, Database db) {
    // No public ID is set, so the minimal form of a full groupfolder event prints only its numeric
    // ID.
    checkObjectNameIs(Subject.GROUPFOLDER);
    this.objectID = groupuri.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroupFolder(groupuri, true, db);
    }
    return this;
  }

  public EventBuilder groupfolder(Long id, String path) {
    return minimal(Subject.GROUPFOLDER, id, path, null);
  }

  /**
   * Sets the main object for a "membership..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param membership The membership
   */
  public EventBuilder membership(MemberForGroup membership) {
    return membership(new Membership(membership));
  }

  /**
   * Sets the main object for a "membership..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param membership The membership
   */
  public EventBuilder membership(Membership membership) {
    checkObjectNameIs(Subject.MEMBERSHIP);
    this.objectID = membership.getMemberForGroupID();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMembership(membership, null, null, null);
    }
    return this;
  }

  public EventBuilder membership(Long id) {
    return minimal(Subject.MEMBERSHIP, id);
  }

  /**
   * Sets the main object for a "publication..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param pub     The publication
   * @param added   The added URIs
   * @param removed The removed URIs
   * @param deletedUriids The deleted URI IDs (because not the URI objects)
   */
  public EventBuilder publication(Publication pub, @Nullable Collection<URI> added, @Nullable Collection<URI> modified, @Nullable Collection<URI> removed, @Nullable Collection<Long> deletedUriids) {
    checkObjectNameIs(Subject.PUBLICATION);
    // The object ID is the publication's XLink ID, while its own ID is kept as the public ID.
    this.objectID = pub.getXLinkId();
    this.publicObjectID = pub.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      Publications.print(pub, printer, false);
      // Each collection is printed only when non-null and non-empty, so the payload never holds an
      // empty list.
      if (added != null && !added.isEmpty()) {
        printer.startCollection("added");
        for (URI uri : added) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (modified != null && !modified.isEmpty()) {
        printer.startCollection("modified");
        for (URI uri : modified) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (removed != null && !removed.isEmpty()) {
        printer.startCollection("removed");
        for (URI uri : removed) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (deletedUriids != null && !deletedUriids.isEmpty()) {
        printer.startCollection("deleted");
        for (Long uriid : deletedUriids) {
          // Deleted URIs are given by ID only, so each is written as a uri object with a single
          // "id" field.
          printer.startObject("uri");
          printer.field("id", uriid.longValue());
          printer.endObject();
        }
        printer.endCollection();
      }
      // Closes the publication object opened by Publications.print, so the collections above sit
      // inside it.
      printer.endObject();
    }
    return this;
  }

  /**
   * Sets the main object for a "comment..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param xl The xlink
   * @param db The database connection
   */
  public EventBuilder comment(XLink xl, Database db) {
    checkObjectNameIs(Subject.COMMENT);
    this.objectID = xl.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeComment(xl, db, null, null, true, true, false, true, null);
    }
    return this;
  }

  public EventBuilder comment(Long id) {
    return minimal(Subject.COMMENT, id);
  }

  /**
   * Sets the main object for a "workflow..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param xl The xlink
   * @param db The database connection
   */
  public EventBuilder workflow(XLink xl, Database db) {
    checkObjectNameIs(Subject.WORKFLOW);
    // Get the root
    XLink root = XLinks.getThreadRoot(xl);
    URI uri = URIRule.getURIByXLink(root);
    List<XLink> xlinks = new ArrayList<>();
    // If the URI cannot be found or the query fails, the workflow is written with an empty list.
    if (uri == null) {
      LOGGER.error("Unable to load URI for {} ({})", this.subject, this.objectID);
    } else {
      try {
        xlinks = URIRule.getWorkflowsForURI(db, uri, null);
      } catch (QueryFailedException e) {
        LOGGER.error("Unable to load {} ({}): {}", this.subject, this.objectID, e.getMessage());
      }
    }
    // The event's object ID is the root's ID, so events for any xlink in the same thread share it.
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWorkflow(xlinks, true, false, uri, null);
    }
    return this;
  }

  public EventBuilder workflow(Long id) {
    return minimal(Subject.WORKFLOW, id);
  }

  /**
   * Sets the main object for a "task..." event type.
   *
   * <p>At this stage, we have enough information to write the event so
   * don't need to hold a reference onto it for later processing.
   *
   * @param xl     The xlink
   * @param groups The groups ancestors
   * @param db     The database connection
   */
  public EventBuilder task(XLink xl, Collection<Group> groups, Database db) {
    // As with workflows, the task is built from the thread root and its ID becomes the object ID.
    checkObjectNameIs(Subject.TASK);
    XLink root = XLinks.getThreadRoot(xl);
    Discussion task = new Discussion(root, GroupRule.getGroupNames(groups));
    task.loadLastComment(db, false);
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeDiscussion(task, "task", db, null, true, false, false, null);
    }
    return this;
  }

  public EventBuilder task(Long id) {
    return minimal(Subject.TASK, id);
  }

  public EventBuilder server() {
    // Server events have no object; 0 only satisfies build()'s object ID check, and Event prints
    // no object for them.
    return minimal(Subject.SERVER, Long.valueOf(0));
  }

  public EventBuilder webhook(Webhook webhook) {
    checkObjectNameIs(Subject.WEBHOOK);
    this.objectID = webhook.getId();
    this.publicObjectID = webhook.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWebhook(webhook);
    }
    return this;
  }

  public EventBuilder webhook(Long id, String name) {
    return minimal(Subject.WEBHOOK, id, name, null);
  }

  private EventBuilder minimal(Subject subject, Long id) {
    return minimal(subject, id, null, null);
  }

  private EventBuilder minimal(Subject subject, Long id, @Nullable String publicID, @Nullable String publicID2) {
    // The minimal setters apply the same subject check as the full ones.
    checkObjectNameIs(subject);
    this.objectID = id;
    this.publicObjectID = publicID;
    this.publicObjectID2 = publicID2;
    return this;
  }

  public EventBuilder contextGroup(long id, String name) {
    // Admin groups are never added, so they never appear in the event's groups.
    if (GroupRule.isAdminGroup(name)) {
      // Skip admin groups
      return this;
    }
    // Created on first use; if no group is ever added the list stays null, which Event treats the
    // same as empty.
    if (this.groups == null) {
      this.groups = new ArrayList<>();
    }
    this.groups.add(new Event.EventGroup(id, name));
    return this;
  }

  public EventBuilder contextGroup(Group group) {
    if (GroupRule.isAdminGroup(group.getName())) {
      // Skip admin groups
      return this;
    }
    if (this.groups == null) {
      this.groups = new ArrayList<>();
    }
    this.groups.add(new Event.EventGroup(group.getId(), group.getName()));
    return this;
  }

  public EventBuilder contextGroups(Collection<Group> grps) {
    // Replaces any groups added earlier; an empty input or admin-only groups leave an empty list
    // rather than null.
    this.groups = new ArrayList<>();
    for (Group grp : grps) {
      contextGroup(grp);
    }
    return this;
  }

  /**
   * Build this event from the builder.
   *
   * @return A new event object
   */
  public Event build() {
    // The object ID must be set by one of the setters; server() supplies 0 for this reason.
    if (this.objectID == null) {
      throw new IllegalStateException("Cannot build an event without a main object");
    }
    // Rejects action and subject pairs not listed in EventAction, e.g. PING on a uri.
    if (!this.action.supportsObject(this.subject)) {
      throw new IllegalStateException("Invalid action "+ this.action + " for object type "+ this.subject);
    }
    // Each call makes a new event with its own ID, even when nothing in the builder has changed.
    return new Event(this);
  }

  private void checkObjectNameIs(Subject expected) {
    // Logs only and does not throw, because build() checks against the constructor's subject
    // rather than the setter used.
    if (expected != this.subject) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.subject, this.objectID);
    }
  }
}
