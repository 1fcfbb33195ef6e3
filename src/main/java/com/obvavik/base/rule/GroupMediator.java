package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.util.ObjectProperties;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Gathers the new settings and properties of a group, then checks them all and applies them with
 * {@link #edit(Group, boolean, boolean, boolean)}: a value that is not allowed changes nothing.
 *
 * <p>The rules:
 * <ul>
 *   <li>visibility: the name of an existing group or project, which controls who sees the group;</li>
 *   <li>template and detailstype: names of letters, digits, '-' and '_'; only an administrator or
 *   a manager of the group's template project may change the template or the common flag;</li>
 *   <li>access, commenting, moderation, registration, defaultrole, defaultnotify: one of the values
 *   listed for each below.</li>
 * </ul>
 */
public final class GroupMediator {

  public static final List<String> ACCESS = List.of("public", "member");

  public static final List<String> COMMENTING = List.of("none", "members", "authenticated", "public");

  public static final List<String> MODERATION = List.of("none", "nonmembers", "all");

  public static final List<String> REGISTRATION = List.of("none", "moderated", "open");

  public static final List<String> DEFAULT_ROLE = List.of("reviewer", "contributor");

  public static final List<String> DEFAULT_NOTIFY = List.of("none", "immediate", "daily", "weekly");

  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

  private final Database db;

  private @Nullable String description;
  private @Nullable String title;
  private @Nullable String owner;
  private @Nullable String visibility;
  private @Nullable String template;
  private @Nullable String detailstype;
  private @Nullable String relatedurl;
  private @Nullable String message;
  private @Nullable String access;
  private @Nullable String commenting;
  private @Nullable String moderation;
  private @Nullable String registration;
  private @Nullable String defaultrole;
  private @Nullable String defaultnotify;
  private @Nullable Boolean common;
  private @Nullable Boolean editURLs;

  /**
   * The properties of the group once edited, by name.
   */
  private final Map<String, String> properties = new TreeMap<>();

  public GroupMediator(Database db) {
    this.db = db;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setVisibility(String visibility) {
    this.visibility = visibility;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public void setDetailstype(String detailstype) {
    this.detailstype = detailstype;
  }

  public void setRelatedurl(String relatedurl) {
    this.relatedurl = relatedurl;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setAccess(String access) {
    this.access = access;
  }

  public void setCommenting(String commenting) {
    this.commenting = commenting;
  }

  public void setModeration(String moderation) {
    this.moderation = moderation;
  }

  public void setRegistration(String registration) {
    this.registration = registration;
  }

  public void setDefaultrole(String defaultrole) {
    this.defaultrole = defaultrole;
  }

  public void setDefaultnotify(String defaultnotify) {
    this.defaultnotify = defaultnotify;
  }

  public void setCommon(Boolean common) {
    this.common = common;
  }

  public void setEditURLs(Boolean editURLs) {
    this.editURLs = editURLs;
  }

  /**
   * Sets a property the group will have once edited with its properties.
   */
  public void setProperty(String name, String value) {
    this.properties.put(name, value);
  }

  /**
   * Checks every value given, then applies them to the group.
   *
   * @param group          the group to edit
   * @param admin          whether the member is an administrator
   * @param projectManager whether the member manages the group's template project
   * @param editProperties whether the group's properties become those set here
   *
   * @return <code>true</code> if a setting other than the properties was changed.
   *
   * @throws FoundationException if a value is not allowed; the group is then left as it was
   */
  public boolean edit(Group group, boolean admin, boolean projectManager, boolean editProperties) throws FoundationException {
    check(group, admin || projectManager);
    boolean modified = false;
    modified |= apply(this.description, group.getDescription(), group::setDescription);
    modified |= apply(emptyToNull(this.title), group.getTitle(), this.title, group::setTitle);
    modified |= apply(this.owner, group.getOwner(), group::setOwner);
    modified |= apply(this.visibility, group.getControlGroupName(), group::setControlGroupName);
    modified |= apply(this.template, group.getOwnerDirectory(), group::setOwnerDirectory);
    modified |= apply(this.detailstype, group.getDetailsType(), group::setDetailsType);
    modified |= apply(emptyToNull(this.relatedurl), group.getRelatedURL(), this.relatedurl, group::setRelatedURL);
    modified |= apply(emptyToNull(this.message), group.getMessage(), this.message, group::setMessage);
    modified |= apply(this.access, group.getAccess(), group::setAccess);
    modified |= apply(this.commenting, group.getCommenting(), group::setCommenting);
    modified |= apply(this.moderation, group.getModeration(), group::setModeration);
    modified |= apply(this.registration, group.getRegistration(), group::setRegistration);
    modified |= apply(this.defaultrole, group.getDefaultRole(), group::setDefaultRole);
    modified |= apply(this.defaultnotify, group.getDefaultNotify(), group::setDefaultNotify);
    if (this.common != null && this.common != group.isCommon()) {
      group.setCommon(this.common);
      modified = true;
    }
    if (this.editURLs != null && this.editURLs != group.isEditURLs()) {
      group.setEditURLs(this.editURLs);
      modified = true;
    }
    if (editProperties) {
      Map<String, List<String>> map = new TreeMap<>();
      this.properties.forEach((name, value) -> map.put(name, List.of(value)));
      group.setProperties(map.isEmpty() ? null : ObjectProperties.toString(map));
    }
    return modified;
  }

  private void check(Group group, boolean manager) throws FoundationException {
    if (this.visibility != null) checkVisibility(this.visibility);
    if (this.template != null) {
      checkName("template", this.template);
      if (!manager)
        throw new FoundationException("Only an administrator or a manager of the project can change the template");
    }
    if (this.common != null && this.common != group.isCommon() && !manager)
      throw new FoundationException("Only an administrator or a manager of the project can change whether the group is common");
    if (this.detailstype != null) checkName("details type", this.detailstype);
    checkValue("access", this.access, ACCESS);
    checkValue("commenting", this.commenting, COMMENTING);
    checkValue("moderation", this.moderation, MODERATION);
    checkValue("registration", this.registration, REGISTRATION);
    checkValue("default role", this.defaultrole, DEFAULT_ROLE);
    checkValue("default notification", this.defaultnotify, DEFAULT_NOTIFY);
  }

  private void checkVisibility(String name) throws FoundationException {
    try {
      if (DatabaseQuery.getGroupByName(this.db, name) == null)
        throw new FoundationException("Unknown visibility '" + name + "': it must be the name of a group or project");
    } catch (QueryFailedException ex) {
      throw new FoundationException("Unable to check the visibility '" + name + "': " + ex.getMessage(), ex);
    }
  }

  private static void checkName(String setting, String value) throws FoundationException {
    if (!NAME.matcher(value).matches())
      throw new FoundationException("Invalid " + setting + " '" + value + "': use letters, digits, '-' and '_'");
  }

  private static void checkValue(String setting, @Nullable String value, List<String> allowed) throws FoundationException {
    if (value != null && !allowed.contains(value))
      throw new FoundationException("Unknown " + setting + " '" + value + "': it must be one of " + String.join(", ", allowed));
  }

  private static @Nullable String emptyToNull(@Nullable String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * Sets the value if one was given and differs from the current one.
   */
  private static boolean apply(@Nullable String value, @Nullable String current, Consumer<@Nullable String> setter) {
    return apply(value, current, value, setter);
  }

  /**
   * Sets the value if one was given (as <code>given</code>) and differs from the current one.
   */
  private static boolean apply(@Nullable String value, @Nullable String current, @Nullable String given,
      Consumer<@Nullable String> setter) {
    if (given == null || Objects.equals(value, current)) return false;
    setter.accept(value);
    return true;
  }

}
