package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A link between resources and content: a comment, a version, a workflow, etc.
 *
 * <p>A reply points to the root of its thread through <code>replyTo</code>.
 */
public class XLink extends DBObject {

  private @Nullable Long id;

  /**
   * The author
   */
  private @Nullable Member member;

  private Date date;

  private @Nullable String contentTitle;

  private @Nullable String contentRole;

  private @Nullable String status;

  private boolean accepted;

  private boolean authorOnly;

  /**
   * Properties as <code>name=value|</code> entries
   */
  private @Nullable String properties;

  /**
   * The root of the thread this XLink replies to
   */
  private @Nullable XLink replyTo;

  private Set<XLink> replies = new HashSet<>();

  private Set<LocatorForXLink> locatorsForXLink = new HashSet<>();

  /**
   * The groups this XLink is visible in
   */
  private Set<Group> groups = new HashSet<>();

  protected XLink() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public Date getDate() {
    return this.date;
  }

  public @Nullable String getContentTitle() {
    return this.contentTitle;
  }

  public @Nullable String getContentRole() {
    return this.contentRole;
  }

  public @Nullable String getStatus() {
    return this.status;
  }

  public boolean isAccepted() {
    return this.accepted;
  }

  public boolean isAuthorOnly() {
    return this.authorOnly;
  }

  public @Nullable String getProperties() {
    return this.properties;
  }

  public void setProperties(@Nullable String properties) {
    this.properties = properties;
  }

  /**
   * @return the XLinks this one replies to: the root of its thread, if any.
   */
  public Iterator<XLink> getReplyTos() {
    return this.replyTo == null ? List.<XLink>of().iterator() : List.of(this.replyTo).iterator();
  }

  /**
   * @return the replies to this XLink, oldest first.
   */
  public Collection<XLink> getRepliesCol() {
    List<XLink> list = new ArrayList<>(this.replies);
    list.sort(Comparator.comparing(XLink::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    return list;
  }

  /**
   * @return the groups this XLink is visible in.
   */
  public Set<Group> getGroups() {
    return this.groups;
  }

  public Collection<LocatorForXLink> getLocatorsForXLinkCol() {
    return this.locatorsForXLink;
  }

}
