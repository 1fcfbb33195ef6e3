/*
 * Persistent group record: a name, the names of a control group and an owner directory, nullable
 * display and policy strings, two optional flags and a serialized property string. Every setter
 * assigns its field directly without checking the value. Identity comes from the identifier
 * through DBObject.equals, so two loaded groups match only when both carry the same non-null
 * identifier. The boolean accessors turn a missing stored flag into false.
 */
package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A group or a project (a project's name has no dash, its groups are named "project-group").
 */
public class Group extends DBObject {

  /**
   * No setter exists, so the identifier stays null until the object is inserted; until then equals
   * matches only the same instance.
   */
  private @Nullable Long id;

  /**
   * Declared non-null, yet neither the constructor nor any setter here assigns it, so its value
   * must come from outside this class.
   */
  private String name;

  /**
   * The name of the group controlling the visibility of this group.
   */
  private @Nullable String controlGroupName;

  /**
   * The template (owner directory) of this group.
   */
  private @Nullable String ownerDirectory;

  private @Nullable String title;

  private @Nullable String description;

  private @Nullable String owner;

  private @Nullable String detailsType;

  private @Nullable String relatedURL;

  private @Nullable String message;

  private @Nullable String access;

  private @Nullable String commenting;

  private @Nullable String moderation;

  private @Nullable String registration;

  private @Nullable String defaultRole;

  private @Nullable String defaultNotify;

  /**
   * Boxed so that a stored row may lack the flag; isCommon reads null as false.
   */
  private @Nullable Boolean common;

  private @Nullable Boolean editURLs;

  /**
   * The properties set on this group itself, as written by ObjectProperties.
   */
  private @Nullable String properties;

  /**
   * Leaves every field null, including the non-null name, until other code fills them.
   */
  protected Group() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public @Nullable String getControlGroupName() {
    return this.controlGroupName;
  }

  public @Nullable String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  public @Nullable String getTitle() {
    return this.title;
  }

  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  public @Nullable String getOwner() {
    return this.owner;
  }

  public void setOwner(@Nullable String owner) {
    this.owner = owner;
  }

  public @Nullable String getDetailsType() {
    return this.detailsType;
  }

  public void setDetailsType(@Nullable String detailsType) {
    this.detailsType = detailsType;
  }

  public @Nullable String getRelatedURL() {
    return this.relatedURL;
  }

  public void setRelatedURL(@Nullable String relatedURL) {
    this.relatedURL = relatedURL;
  }

  public @Nullable String getMessage() {
    return this.message;
  }

  public void setMessage(@Nullable String message) {
    this.message = message;
  }

  public @Nullable String getAccess() {
    return this.access;
  }

  public void setAccess(@Nullable String access) {
    this.access = access;
  }

  public @Nullable String getCommenting() {
    return this.commenting;
  }

  public void setCommenting(@Nullable String commenting) {
    this.commenting = commenting;
  }

  public @Nullable String getModeration() {
    return this.moderation;
  }

  public void setModeration(@Nullable String moderation) {
    this.moderation = moderation;
  }

  public @Nullable String getRegistration() {
    return this.registration;
  }

  public void setRegistration(@Nullable String registration) {
    this.registration = registration;
  }

  public @Nullable String getDefaultRole() {
    return this.defaultRole;
  }

  public void setDefaultRole(@Nullable String defaultRole) {
    this.defaultRole = defaultRole;
  }

  public @Nullable String getDefaultNotify() {
    return this.defaultNotify;
  }

  public void setDefaultNotify(@Nullable String defaultNotify) {
    this.defaultNotify = defaultNotify;
  }

  public void setControlGroupName(@Nullable String controlGroupName) {
    this.controlGroupName = controlGroupName;
  }

  public void setOwnerDirectory(@Nullable String ownerDirectory) {
    this.ownerDirectory = ownerDirectory;
  }

  /**
   * Boolean.TRUE.equals gives false for both null and FALSE, so a group whose common flag was
   * never set reads as not common.
   */
  public boolean isCommon() {
    return Boolean.TRUE.equals(this.common);
  }

  /**
   * The argument is autoboxed, so after this call the field is never null and isCommon returns
   * exactly the value passed.
   */
  public void setCommon(boolean common) {
    this.common = common;
  }

  /**
   * Same null-as-false rule as isCommon: editURLs == null gives false.
   */
  public boolean isEditURLs() {
    return Boolean.TRUE.equals(this.editURLs);
  }

  public void setEditURLs(boolean editURLs) {
    this.editURLs = editURLs;
  }

  /**
   * Returns the stored string as written, without parsing it into separate properties.
   */
  public @Nullable String getProperties() {
    return this.properties;
  }

  public void setProperties(@Nullable String properties) {
    this.properties = properties;
  }

}
