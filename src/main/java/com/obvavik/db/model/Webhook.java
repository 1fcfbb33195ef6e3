/*
 * Holds a persistent webhook record: the owning client, a target URL, delivery options (payload
 * level, format, SSL checking), a status, and optional comma-separated filters for events,
 * projects and groups, which it uses to decide whether an event or group should be delivered.
 * Public getters and setters go through static dn* helpers, which either read and write the fields
 * directly or, once a DataNucleus StateManager is attached, delegate to it so it can lazy-load
 * fields and track changes. The state manager addresses fields by number 0–13, the index of each
 * name in the alphabetical dnFieldNames array, through dnProvideField, dnReplaceField and
 * dnCopyField. Three nested AttributeConverter classes store the enums as their lowercase names.
 */
package com.obvavik.db.model;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.oauth.Client;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.jdo.JDOFatalInternalException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A webhook.
 *
 */
@SuppressWarnings("DuplicatedCode")
public final class Webhook extends DBObject implements org.datanucleus.enhancement.Persistable {

  /**
   * Status of the web hook
   */
  public enum Status {
    /**
     * New webhook waiting for the first event
     */
    PENDING, // New
    /**
     * Registered
     */
    ACTIVE, // Registered
    /**
     * Disabled by the user
     */
    DISABLED, // Disabled by the user
    /**
     * Failed, service notified
     */
    WARNING, // Failed, service notified
    /**
     * Several deliveries failed in a row
     */
    ERROR, // Several deliveries failed in a row
    /**
     * A request has been made to a non-existing address
     */
    UNREACHABLE; // A request has been made to a non-existing address

    /**
     * Lowercase form of the constant name, e.g. UNREACHABLE becomes "unreachable"; Locale.ROOT
     * keeps the result the same whatever the default locale. This is the string StatusConverter
     * writes to the datastore.
     */
    private final transient String value = name().toLowerCase(Locale.ROOT);

    /**
     * @param value The value of the status
     * @return the matching status or <code>null</code> if not found
     */
    public static @Nullable Status of(@Nullable String value) {
      // Matching is exact and case-sensitive against the lowercase value, so "active" gives ACTIVE
      // but "ACTIVE" or "Active" gives null, as does any unknown string.
      if (value == null) return null;
      for (Status s : values()) {
        if (s.value.equals(value))
          return s;
      }
      return null;
    }

    /**
     * @return the string value of this status
     */
    public String value() { return this.value;}

    /**
     * Returns the lowercase value rather than the constant name, so string concatenation and the
     * XML "status" attribute both show e.g. "pending".
     */
    @Override
    public String toString() { return this.value; }
  }

  /**
   * Delivery format of the webhook body; the lowercase value is what FormatConverter stores and
   * what toXMLAttributes writes.
   */
  public enum Format {
    XML, JSON;

    /**
     * Lowercase constant name, "xml" or "json"; Format.of matches against this string.
     */
    final transient String value = name().toLowerCase();

    /**
     * Case-sensitive lookup: "json" gives JSON, while null, "JSON" or any other string gives null.
     */
    public static @Nullable Format of(@Nullable String value) {
      if (value == null) return null;
      for (Format f : values()) {
        if (f.value.equals(value))
          return f;
      }
      return null;
    }

    public String value() { return this.value;}

    /**
     * Builds the media type from the constant name, so XML gives "application/xml" and JSON gives
     * "application/json".
     */
    public String mediatype() {
      return "application/"+name().toLowerCase();
    }

    @Override
    public String toString() { return this.value; }
  }

  /**
   * Level of detail sent in the webhook body; the field holding it is named object and is written
   * as the "object" XML attribute.
   */
  public enum Payload {
    MINIMAL, BASIC;

    final transient String value = name().toLowerCase(Locale.ROOT);

    /**
     * Unlike the other lookups there is no explicit null check, but equals(null) is false for
     * every constant, so a null argument still falls through to return null.
     */
    public static @Nullable Payload of(String value) {
      for (Payload v : values()) {
        if (v.value.equals(value))
          return v;
      }
      return null;
    }

    public String value() { return this.value;}

    @Override
    public String toString() { return this.value; }
  }

  /**
   * Primary key, field number 6; it stays null until the datastore assigns one, which is why
   * toXMLAttributes writes "id" only when it is set.
   */
  private java.lang.Long id;

  private Client client;

  private java.util.Date dateCreated;

  private java.util.Date dateModified;

  private @Nullable String name;

  private String url;

  private Boolean server;

  /**
   * Projects, groups and events are each stored as a single comma-separated string; null means the
   * filter is off, and the *Col getters and include* methods split it on commas.
   */
  private @Nullable String projects;

  private @Nullable String groups;

  private @Nullable String events;

  /**
   * Payload level, stored in a field named object; the constructor defaults it to MINIMAL.
   */
  private Payload object;

  private Format format;

  private Boolean insecureSSL;

  private Status status;


  /**
   * Reads the field directly through dnGetid, without asking the state manager to load it first.
   */
  @Override
  public java.lang.Long getId() {
    return dnGetid(this);
  }

  public Client getClient() {
    return dnGetclient(this);
  }

  public java.util.Date getDateCreated() {
    return dnGetdateCreated(this);
  }

  public java.util.Date getDateModified() {
    return dnGetdateModified(this);
  }

  public @Nullable String getEvents() {
    return dnGetevents(this);
  }

  /**
   * Splits the stored string on commas without trimming, so "a.b, c.d" yields "a.b" and " c.d"
   * with a leading space; an empty string yields a one-element list holding "", and null yields an
   * empty list.
   */
  public Collection<String> getEventsCol() {
    return dnGetevents(this) == null ? Collections.emptyList() : Arrays.asList(dnGetevents(this).split(","));
  }

  public void setEvents(@Nullable String events) {
    dnSetevents(this, events);
  }

  public @Nullable String getProjects() {
    return dnGetprojects(this);
  }

  public Collection<String> getProjectsCol() {
    return dnGetprojects(this) == null ? Collections.emptyList() : Arrays.asList(dnGetprojects(this).split(","));
  }

  public void setProjects(@Nullable String projects) {
    dnSetprojects(this, projects);
  }

  public @Nullable String getGroups() {
    return dnGetgroups(this);
  }

  /**
   * True only when a groups string is present and not empty, so both null and "" mean no group
   * filter.
   */
  public boolean filterGroups() {
    return dnGetgroups(this) != null && !dnGetgroups(this).isEmpty();
  }

  public Collection<String> getGroupsCol() {
    return dnGetgroups(this) == null ? Collections.emptyList() : Arrays.asList(dnGetgroups(this).split(","));
  }

  public void setGroups(@Nullable String groups) {
    dnSetgroups(this, groups);
  }

  public java.lang.Boolean getServer() {
    return dnGetserver(this);
  }

  public void setServer(java.lang.Boolean server) {
    // Server, URL, client, dates, format, insecureSSL, payload and status setters all reject null
    // with a NullPointerException, so these fields can only be cleared through the state manager,
    // not through the public API.
    dnSetserver(this, Objects.requireNonNull(server));
  }

  public java.lang.String getURL() {
    return dnGeturl(this);
  }

  public void setURL(java.lang.String url) {
    dnSeturl(this, Objects.requireNonNull(url));
  }

  public void setClient(Client client) {
    dnSetclient(this, Objects.requireNonNull(client));
  }

  public void setDateCreated(java.util.Date dateCreated) {
    dnSetdateCreated(this, Objects.requireNonNull(dateCreated));
  }

  public void setDateModified(java.util.Date dateModified) {
    dnSetdateModified(this, Objects.requireNonNull(dateModified));
  }

  public void setFormat(Format format) {
    dnSetformat(this, Objects.requireNonNull(format));
  }

  public void setInsecureSSL(java.lang.Boolean insecureSSL) {
    dnSetinsecureSSL(this, Objects.requireNonNull(insecureSSL));
  }

  /**
   * Unlike the required fields, name may be null; the value passes through Helper.ensureNotEmpty
   * before it is stored.
   */
  public void setName(@Nullable String name) {
    dnSetname(this, Helper.ensureNotEmpty(name));
  }

  public void setObject(Payload object) {
    dnSetobject(this, Objects.requireNonNull(object));
  }

  public void setStatus(Status status) {
    dnSetstatus(this, Objects.requireNonNull(status));
  }

  public Format getFormat() {
    return dnGetformat(this);
  }

  public java.lang.Boolean getInsecureSSL() {
    return dnGetinsecureSSL(this);
  }

  /**
   * A null insecureSSL gives false, so SSL checking stays on unless the field holds Boolean.TRUE.
   */
  public boolean allowsInsecureSSL() {
    return dnGetinsecureSSL(this) == java.lang.Boolean.TRUE;
  }

  public @Nullable String getName() {
    return dnGetname(this);
  }

  public Payload getObject() {
    return dnGetobject(this);
  }

  public Status getStatus() {
    return dnGetstatus(this);
  }

  /**
   * @param event the event to check (e.g. <code>ps.folder.updated</code>)
   *
   * @return <code>true</code> if this web hook accepts this event;
   *         <code>false</code> otherwise
   */
  public boolean includeEvent(@Nullable String event) {
    // A null event never matches, even when no event filter is set.
    if (event == null)
      return false;
    // A null events string means no filter, so every non-null event is accepted.
    if (dnGetevents(this) == null)
      return true;
    // Entries are compared as stored, so a space left after a comma in the events string stops
    // that entry from matching.
    for (String supported : this.getEventsCol()) {
      if (supported.equals(event))
        return true;
      // Wildcard entries match by prefix once the trailing "*" is removed: "ps.folder.*" becomes
      // "ps.folder.", which accepts "ps.folder.updated" but not "ps.folderx" or "ps.folder"
      // itself.
      if (supported.endsWith(".*") && event.startsWith(supported.replaceFirst("\\*$", ""))) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param groupName the name of the group to check
   *
   * @return <code>true</code> if this web hook accepts this group;
   *         <code>false</code> otherwise
   */
  public boolean includeGroup(@Nullable String groupName) {
    // A null group name never matches, even when no project or group filter is set.
    if (groupName == null)
      return false;
    // With neither filter set, every non-null group is accepted; if only one filter is set, only
    // that one is checked.
    if (dnGetgroups(this) == null && dnGetprojects(this) == null)
      return true;
    // Check projects
    if (dnGetprojects(this) != null) {
      for (String project : dnGetprojects(this).split(",")) {
        // A project entry matches the group of the same name or any group named project plus "-":
        // with projects "acme", the groups "acme" and "acme-dev" match but "acmeco" does not.
        if (groupName.equals(project) || groupName.startsWith(project + "-")) {
          return true;
        }
      }
    }
    // Check groups
    if (dnGetgroups(this) != null)
      return Arrays.asList(dnGetgroups(this).split(",")).contains(groupName);
    // Reached only when projects is set, no project matched, and groups is null; the groups check
    // above returns on its own, and there a group must equal one entry exactly.
    return false;
  }

  /**
   * Writes the required attributes first, then name, projects, groups and events only when they
   * are non-null. The dates, server, object, format, insecureSSL and status must be non-null here,
   * because they are dereferenced or unboxed without a check and would throw a
   * NullPointerException.
   */
  public void toXMLAttributes(XMLWriter xml) throws IOException {
    if (dnGetid(this) != null) {
      xml.attribute("id", Long.toString(dnGetid(this)));
    }
    // Dates are passed as epoch milliseconds from getTime() to the ISO8601 datetime formatter.
    xml.attribute("created", ISO8601.DATETIME.format(dnGetdateCreated(this).getTime()));
    xml.attribute("modified", ISO8601.DATETIME.format(dnGetdateModified(this).getTime()));
    xml.attribute("url", dnGeturl(this));
    // Boolean.toString(boolean) unboxes the stored Boolean, giving "true" or "false".
    xml.attribute("server", Boolean.toString(dnGetserver(this)));
    xml.attribute("object", dnGetobject(this).toString());
    xml.attribute("format", dnGetformat(this).toString());
    xml.attribute("insecuressl", Boolean.toString(dnGetinsecureSSL(this)));
    xml.attribute("status", dnGetstatus(this).toString());
    if (dnGetname(this) != null) {
      xml.attribute("name", dnGetname(this));
    }
    if (dnGetprojects(this) != null) {
      xml.attribute("projects", dnGetprojects(this));
    }
    if (dnGetgroups(this) != null) {
      xml.attribute("groups", dnGetgroups(this));
    }
    if (dnGetevents(this) != null) {
      xml.attribute("events", dnGetevents(this));
    }
  }

  // CONSTRUCTOR & CREATE

  public static Webhook create(Database db, Client client, String url) {
    // Builds an unsaved instance with the constructor defaults; the db argument is not used here,
    // so the caller still has to call insert to persist it.
    return new Webhook(client, url);
  }

  @Override
  public Webhook insert(Database db) throws InsertFailedException {
    // Narrows the result of DBObject.insert back to Webhook so callers can chain without a cast.
    return (Webhook) super.insert(db);
  }

  /**
   * Empty constructor for JDO.
   */
  protected Webhook() {
    // nothing!
  }

  /**
   * Creates a new webhook for the specified client.
   *
   * @param client the client
   * @param url    the url
   */
  public Webhook(Client client, String url) {
    // Nulls every optional field and sets the defaults first, then applies the required client and
    // URL; if either is null, requireNonNull throws before the dates are set.
    this.dateCreated = null;
    this.dateModified = null;
    this.name = null;
    this.url = null;
    this.server = Boolean.TRUE;
    this.projects = null;
    this.groups = null;
    this.events = null;
    // New webhooks start pending, as server webhooks with minimal XML payloads and SSL checks on.
    this.object = Payload.MINIMAL;
    this.format = Format.XML;
    this.insecureSSL = Boolean.FALSE;
    this.status = Status.PENDING;
    this.client = Objects.requireNonNull(client);
    this.url = Objects.requireNonNull(url);
    this.dateCreated = new Date();
    // Modified starts as the same Date instance as created, so both carry an identical timestamp.
    this.dateModified = this.dateCreated;
  }

  /**
   * Loads the object-id key into field number 6, the id field; any id type other than LongId is
   * rejected with a ClassCastException.
   */
  @Override()
  public void dnCopyKeyFieldsFromObjectId(org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer fc, java.lang.Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof org.datanucleus.identity.LongId)) {
      throw new java.lang.ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
    fc.storeObjectField(6, o.getKey());
  }

  /**
   * Used by dnNewInstance(sm, oid) to set the key straight into the id field; a null or non-LongId
   * key throws a ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(java.lang.Object key) {
    if (key instanceof org.datanucleus.identity.LongId) {
      final org.datanucleus.identity.LongId oid = (org.datanucleus.identity.LongId) key;
      this.id = oid.getKey();
      return;
    }
    throw new java.lang.ClassCastException("key class is not org.datanucleus.identity.LongId or null");
  }

  /**
   * Identity is a single Long field, so the key is never copied from fields into an id object;
   * both overloads always throw.
   */
  @Override()
  public void dnCopyKeyFieldsToObjectId(java.lang.Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override()
  public void dnCopyKeyFieldsToObjectId(org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier fs, java.lang.Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Without a state manager the object is transient and has no object id or version, so null is
   * returned.
   */
  @Override()
  public final java.lang.Object dnGetObjectId() {
    if (dnStateManager != null) {
      return dnStateManager.getObjectId(this);
    }
    return null;
  }

  @Override()
  public final java.lang.Object dnGetVersion() {
    if (dnStateManager != null) {
      return dnStateManager.getVersion(this);
    }
    return null;
  }

  /**
   * Lets the state manager prepare the object before serialization; nothing happens when none is
   * attached.
   */
  protected final void dnPreSerialize() {
    if (dnStateManager != null) {
      dnStateManager.preSerialize(this);
    }
  }

  @Override()
  public final org.datanucleus.enhancement.ExecutionContextReference dnGetExecutionContext() {
    // The state accessors below all answer null or false when no state manager is attached,
    // matching a transient instance.
    return dnStateManager != null ? dnStateManager.getExecutionContextReference() : null;
  }

  @Override()
  public final org.datanucleus.enhancement.StateManager dnGetStateManager() {
    return dnStateManager;
  }

  @Override()
  public final java.lang.Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  @Override()
  public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  @Override()
  public final boolean dnIsDirty() {
    if (dnStateManager != null) {
      return dnStateManager.isDirty(this);
    }
    return false;
  }

  @Override()
  public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  @Override()
  public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  @Override()
  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  @Override()
  public void dnMakeDirty(java.lang.String fieldName) {
    if (dnStateManager != null) {
      dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
   * Builds a LongId from the current id, which is null before the datastore assigns one.
   */
  @Override()
  public java.lang.Object dnNewObjectIdInstance() {
    return new org.datanucleus.identity.LongId(this.getClass(), this.id);
  }

  /**
   * A null key is rejected; a String key goes to the String form of LongId, and any other key is
   * cast to Long, which throws a ClassCastException for other types.
   */
  @Override()
  public java.lang.Object dnNewObjectIdInstance(java.lang.Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof java.lang.String)) {
      return new org.datanucleus.identity.LongId(this.getClass(), (java.lang.Long) key);
    } else {
      return new org.datanucleus.identity.LongId(this.getClass(), (java.lang.String) key);
    }
  }

  /**
   * Hands each listed field to the state manager, walking the array from the last entry to the
   * first.
   */
  @Override()
  public final void dnProvideFields(int[] fieldNumbers) {
    if (fieldNumbers == null) {
      throw new IllegalArgumentException("argment is null");
    }
    int i = fieldNumbers.length;
    for (i--; i >= 0; i--) {
      dnProvideField(fieldNumbers[i]);
    }
  }

  /**
   * Pulls each listed field from the state manager in array order, first to last.
   */
  @Override()
  public final void dnReplaceFields(int[] fieldNumbers) {
    if (fieldNumbers == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = 0;
    for (int c = (fieldNumbers).length; i < c; i++) {
      dnReplaceField(fieldNumbers[i]);
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void dnReplaceFlags() {
    // Flags are refreshed only while a state manager is attached; without one dnFlags keeps its
    // value.
    if (dnStateManager != null) {
      dnFlags = dnStateManager.replacingFlags(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  public final synchronized void dnReplaceStateManager(org.datanucleus.enhancement.StateManager sm) {
    // An existing state manager decides what replaces it, which may be the same instance; on first
    // attachment the new one is stored directly and dnFlags becomes 1, turning on the delegation
    // in the dn*-getters and setters.
    if (dnStateManager != null) {
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
      dnStateManager = sm;
      dnFlags = 1;
    }
  }













































  /**
   * {@inheritDoc}
   */
  public boolean dnIsDetached() {
    // Always false: this class keeps no detached state.
    return false;
  }














  /**
   * {@inheritDoc}
   */
  public org.datanucleus.enhancement.Persistable dnNewInstance(org.datanucleus.enhancement.StateManager sm) {
    // Creates a blank instance already attached to the state manager, with dnFlags 1 so field
    // access is delegated from the start.
    Webhook result = new Webhook();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public org.datanucleus.enhancement.Persistable dnNewInstance(org.datanucleus.enhancement.StateManager sm, java.lang.Object oid) {
    // Same as the one-argument form, then sets the id from the LongId so the instance is bound to
    // that datastore identity.
    Webhook result = new Webhook();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public void dnReplaceField(int index) {
    // Each case number must match the index of the field name in dnFieldNames; renumbering one
    // without the other would load values into the wrong fields.
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.client = (Client) dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.dateCreated = (Date) dnStateManager.replacingObjectField(this, index);
        break;
      case 2:
        this.dateModified = (Date) dnStateManager.replacingObjectField(this, index);
        break;
      case 3:
        this.events = dnStateManager.replacingStringField(this, index);
        break;
      case 4:
        this.format = (Format) dnStateManager.replacingObjectField(this, index);
        break;
      case 5:
        this.groups = dnStateManager.replacingStringField(this, index);
        break;
      case 6:
        // Field 6 is the primary key, the same number dnCopyKeyFieldsFromObjectId uses.
        this.id = (java.lang.Long) dnStateManager.replacingObjectField(this, index);
        break;
      case 7:
        this.insecureSSL = (java.lang.Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      case 8:
        this.name = dnStateManager.replacingStringField(this, index);
        break;
      case 9:
        this.object = (Payload) dnStateManager.replacingObjectField(this, index);
        break;
      case 10:
        this.projects = dnStateManager.replacingStringField(this, index);
        break;
      case 11:
        this.server = (java.lang.Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      case 12:
        this.status = (Status) dnStateManager.replacingObjectField(this, index);
        break;
      case 13:
        this.url = dnStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void dnProvideField(int index) {
    // Mirror of dnReplaceField: pushes the current raw field value to the state manager under the
    // same numbering, and any number outside 0–13 throws.
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        dnStateManager.providedObjectField(this, index, this.client);
        break;
      case 1:
        dnStateManager.providedObjectField(this, index, this.dateCreated);
        break;
      case 2:
        dnStateManager.providedObjectField(this, index, this.dateModified);
        break;
      case 3:
        dnStateManager.providedStringField(this, index, this.events);
        break;
      case 4:
        dnStateManager.providedObjectField(this, index, this.format);
        break;
      case 5:
        dnStateManager.providedStringField(this, index, this.groups);
        break;
      case 6:
        dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 7:
        dnStateManager.providedObjectField(this, index, this.insecureSSL);
        break;
      case 8:
        dnStateManager.providedStringField(this, index, this.name);
        break;
      case 9:
        dnStateManager.providedObjectField(this, index, this.object);
        break;
      case 10:
        dnStateManager.providedStringField(this, index, this.projects);
        break;
      case 11:
        dnStateManager.providedObjectField(this, index, this.server);
        break;
      case 12:
        dnStateManager.providedObjectField(this, index, this.status);
        break;
      case 13:
        dnStateManager.providedStringField(this, index, this.url);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Copies raw field values from another instance without going through the state manager;
   * dnCopyFields checks that both share one state manager before calling it.
   */
  protected final void dnCopyField(Webhook obj, int index) {
    switch (index) {
      case 0:
        this.client = obj.client;
        break;
      case 1:
        this.dateCreated = obj.dateCreated;
        break;
      case 2:
        this.dateModified = obj.dateModified;
        break;
      case 3:
        this.events = obj.events;
        break;
      case 4:
        this.format = obj.format;
        break;
      case 5:
        this.groups = obj.groups;
        break;
      case 6:
        this.id = obj.id;
        break;
      case 7:
        this.insecureSSL = obj.insecureSSL;
        break;
      case 8:
        this.name = obj.name;
        break;
      case 9:
        this.object = obj.object;
        break;
      case 10:
        this.projects = obj.projects;
        break;
      case 11:
        this.server = obj.server;
        break;
      case 12:
        this.status = obj.status;
        break;
      case 13:
        this.url = obj.url;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void dnCopyFields(java.lang.Object obj, int[] fieldNumbers) {
    // Copying is allowed only between Webhook instances managed by the same state manager; every
    // failed check throws before any field is copied.
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (fieldNumbers == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Webhook)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Webhook");
    }
    Webhook other = (Webhook) obj;
    if (dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    // Walks the field numbers from the last entry to the first, the same order as dnProvideFields.
    for (int i = fieldNumbers.length - 1; i >= 0; --i) {
      dnCopyField(other, fieldNumbers[i]);
    }
  }

  /**
   * Field names in alphabetical order; the position of each name is the field number used by the
   * switch statements and the dn*-accessors.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final String[] __dnFieldNamesInit() {
    return new String[] {
        "client", "dateCreated", "dateModified",
        "events", "format", "groups", "id",
        "insecureSSL", "name", "object", "projects",
        "server", "status", "url"};
  }

  /**
   * No managed fields are inherited, so the field numbers start at 0 in this class.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  protected static int __dnGetInheritedFieldCount() {
    return (0);
  }

  /**
   * Must equal the length of dnFieldNames, 14.
   */
  protected static int dnGetManagedFieldCount() {
    return 14;
  }

  /**
   * Turns a missing class into a NoClassDefFoundError so the static initializer fails with an
   * Error rather than a checked exception.
   */
  public static java.lang.Class ___dn$loadClass(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // Registers the class with DataNucleus EnhancementHelper together with a prototype made by the
    // protected no-argument constructor, so the library can later create instances through
    // dnNewInstance.
    org.datanucleus.enhancer.EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Webhook"), new Webhook());
  }

  /**
   * Unlike the other field getters, client does not check dnFlags: it asks the state manager
   * whenever one is attached and the field is not loaded yet.
   */
  private static Client dnGetclient(Webhook obj) {
    if (obj.dnStateManager != null
        && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 0)) {
      return (Client) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 0, obj.client);
    }
    return obj.client;
  }

  private static void dnSetclient(Webhook obj, Client val) {
    if (obj.dnStateManager == null) {
      obj.client = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 0, obj.client, val);
    }
  }

  /**
   * When dnFlags > 0 and the field is not loaded yet, the state manager supplies the value, which
   * may load it; otherwise the raw field is returned.
   */
  private static Date dnGetdateCreated(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 1)) {
        return (Date) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 1, obj.dateCreated);
      }
    }
    return obj.dateCreated;
  }

  private static void dnSetdateCreated(Webhook obj, Date val) {
    // With dnFlags 0 or no state manager the value is written straight to the field; otherwise the
    // state manager receives the old and new values so it can record the change.
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.dateCreated = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 1, obj.dateCreated, val);
    }
  }

  private static Date dnGetdateModified(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 2)) {
        return (Date) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 2, obj.dateModified);
      }
    }
    return obj.dateModified;
  }

  private static void dnSetdateModified(Webhook obj, Date val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.dateModified = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 2, obj.dateModified, val);
    }
  }

  private static String dnGetevents(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 3)) {
        return obj.dnStateManager.getStringField((org.datanucleus.enhancement.Persistable) obj, 3, obj.events);
      }
    }
    return obj.events;
  }

  private static void dnSetevents(Webhook obj, String val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.events = val;
    } else {
      obj.dnStateManager.setStringField((org.datanucleus.enhancement.Persistable) obj, 3, obj.events, val);
    }
  }

  private static Format dnGetformat(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 4)) {
        return (Format) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 4, obj.format);
      }
    }
    return obj.format;
  }

  private static void dnSetformat(Webhook obj, Format val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.format = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 4, obj.format, val);
    }
  }

  private static String dnGetgroups(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 5)) {
        return obj.dnStateManager.getStringField((org.datanucleus.enhancement.Persistable) obj, 5, obj.groups);
      }
    }
    return obj.groups;
  }

  private static void dnSetgroups(Webhook obj, String val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.groups = val;
    } else {
      obj.dnStateManager.setStringField((org.datanucleus.enhancement.Persistable) obj, 5, obj.groups, val);
    }
  }

  /**
   * The id getter never consults the state manager, so it returns whatever is in the field, which
   * may be null.
   */
  private static java.lang.Long dnGetid(Webhook obj) {
    return obj.id;
  }

  /**
   * Has no dnFlags check, unlike the other setters except the one for client.
   */
  private static void dnSetid(Webhook obj, java.lang.Long val) {
    if (obj.dnStateManager == null) {
      obj.id = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 6, obj.id, val);
    }
  }

  private static java.lang.Boolean dnGetinsecureSSL(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 7)) {
        return (java.lang.Boolean) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 7, obj.insecureSSL);
      }
    }
    return obj.insecureSSL;
  }

  private static void dnSetinsecureSSL(Webhook obj, java.lang.Boolean val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.insecureSSL = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 7, obj.insecureSSL, val);
    }
  }

  private static String dnGetname(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 8)) {
        return obj.dnStateManager.getStringField((org.datanucleus.enhancement.Persistable) obj, 8, obj.name);
      }
    }
    return obj.name;
  }

  private static void dnSetname(Webhook obj, String val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.name = val;
    } else {
      obj.dnStateManager.setStringField((org.datanucleus.enhancement.Persistable) obj, 8, obj.name, val);
    }
  }

  private static Payload dnGetobject(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 9)) {
        return (Payload) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 9, obj.object);
      }
    }
    return obj.object;
  }

  private static void dnSetobject(Webhook obj, Payload val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.object = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 9, obj.object, val);
    }
  }

  private static String dnGetprojects(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 10)) {
        return obj.dnStateManager.getStringField((org.datanucleus.enhancement.Persistable) obj, 10, obj.projects);
      }
    }
    return obj.projects;
  }

  private static void dnSetprojects(Webhook obj, String val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.projects = val;
    } else {
      obj.dnStateManager.setStringField((org.datanucleus.enhancement.Persistable) obj, 10, obj.projects, val);
    }
  }

  private static java.lang.Boolean dnGetserver(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 11)) {
        return (java.lang.Boolean) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 11, obj.server);
      }
    }
    return obj.server;
  }

  private static void dnSetserver(Webhook obj, java.lang.Boolean val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.server = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 11, obj.server, val);
    }
  }

  private static Status dnGetstatus(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 12)) {
        return (Status) obj.dnStateManager.getObjectField((org.datanucleus.enhancement.Persistable) obj, 12, obj.status);
      }
    }
    return obj.status;
  }

  private static void dnSetstatus(Webhook obj, Status val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.status = val;
    } else {
      obj.dnStateManager.setObjectField((org.datanucleus.enhancement.Persistable) obj, 12, obj.status, val);
    }
  }

  private static String dnGeturl(Webhook obj) {
    if (obj.dnFlags > 0) {
      if (obj.dnStateManager != null
          && !obj.dnStateManager.isLoaded((org.datanucleus.enhancement.Persistable) obj, 13)) {
        return obj.dnStateManager.getStringField((org.datanucleus.enhancement.Persistable) obj, 13, obj.url);
      }
    }
    return obj.url;
  }

  private static void dnSeturl(Webhook obj, String val) {
    if (obj.dnFlags == 0 || obj.dnStateManager == null) {
      obj.url = val;
    } else {
      obj.dnStateManager.setStringField((org.datanucleus.enhancement.Persistable) obj, 13, obj.url, val);
    }
  }

  /**
   * Null while the object is transient; the transient modifier keeps it out of Java serialization.
   */
  protected transient org.datanucleus.enhancement.StateManager dnStateManager;
  /**
   * 0 until a state manager attaches; dnReplaceStateManager and dnNewInstance set it to 1, and the
   * other values come from the state manager through dnReplaceFlags.
   */
  protected transient byte dnFlags;

  /**
   * Stores Status as its lowercase value and maps it back with Status.of; a null attribute is
   * stored as null.
   */
  public static class StatusConverter implements javax.jdo.AttributeConverter<Status, String> {
    public StatusConverter() {
      // nothing to do
    }

    @Override
    public @Nullable String convertToDatastore(@Nullable Status attribute) {
      return attribute == null ? null : attribute.value();
    }

    @Override
    public @Nullable Status convertToAttribute(@Nullable String dbData) {
      if (dbData == null) return null;
      // A stored string that matches no constant, including any case difference, is read back as a
      // null status.
      return Status.of(dbData);
    }
  }

  /**
   * Stores Format as "xml" or "json"; an unknown stored string converts back to null.
   */
  public static class FormatConverter implements javax.jdo.AttributeConverter<Format, String> {
    public FormatConverter() {
      // nothing to do
    }

    @Override
    public @Nullable String convertToDatastore(@Nullable Format attribute) {
      return attribute == null ? null : attribute.value();
    }

    @Override
    public @Nullable Format convertToAttribute(@Nullable String dbData) {
      if (dbData == null) return null;
      return Format.of(dbData);
    }
  }

  /**
   * Stores Payload as "minimal" or "basic"; an unknown stored string converts back to null.
   */
  public static class PayloadConverter implements javax.jdo.AttributeConverter<Payload, String> {
    public PayloadConverter() {
      // nothing to do
    }

    @Override
    public @Nullable String convertToDatastore(@Nullable Payload attribute) {
      return attribute == null ? null : attribute.value();
    }

    @Override
    public @Nullable Payload convertToAttribute(@Nullable String dbData) {
      // The null check returns before Payload.of is called, although that method would also give
      // null for a null argument.
      if (dbData == null) return null;
      return Payload.of(dbData);
    }
  }
}
