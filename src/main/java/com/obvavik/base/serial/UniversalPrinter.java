package com.obvavik.base.serial;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.Scope;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints the objects of the program (members, groups, URIs...) the same way in every output
 * format, through an output printer.
 */
public final class UniversalPrinter implements OutputPrinter, AutoCloseable {

  private final OutputPrinter out;

  private final @Nullable Writer writer;

  public UniversalPrinter(OutputPrinter out) {
    this(out, null);
  }

  private UniversalPrinter(OutputPrinter out, @Nullable Writer writer) {
    this.out = out;
    this.writer = writer;
  }

  /**
   * @return a printer writing in the output type to the writer, which {@link #close()} closes.
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    OutputPrinter out = type == OutputType.JSON ? new JSONOutputPrinter(writer)
        : new XMLOutputPrinter(new XMLWriterImpl(writer));
    return new UniversalPrinter(out, writer);
  }

  /**
   * Prints the member with its id, as a "member" object.
   */
  public void writeMember(Member member) {
    writeMember(member, true, false, "member", null, false);
  }

  /**
   * Prints the member with its id, as a "member" object.
   *
   * @param email whether to include the email
   */
  public void writeMember(Member member, boolean email) {
    writeMember(member, true, email, "member", null, false);
  }

  /**
   * @param member the member
   * @param id     whether to include the member id
   * @param email  whether to include the email
   * @param name   the name of the object
   * @param role   the member's role in the group printed, if any
   * @param admin  whether the member is an administrator (only printed when true)
   */
  public void writeMember(Member member, boolean id, boolean email, String name, @Nullable String role, boolean admin) {
    this.out.startObject(name);
    if (id && member.getId() != null) this.out.field("id", member.getId().longValue());
    this.out.field("username", member.getUsername());
    if (email && member.getEmail() != null) this.out.field("email", member.getEmail());
    if (role != null) this.out.field("role", role);
    if (admin) this.out.field("admin", true);
    this.out.endObject();
  }

  /**
   * @param group      the group
   * @param visibility whether to include the group controlling its visibility
   * @param template   whether to include its template (owner directory)
   * @param properties whether to include its properties (read with the database when one is given)
   * @param db         the database, to read the properties
   */
  public void writeGroup(Group group, boolean visibility, boolean template, boolean properties, @Nullable Database db) {
    this.out.startObject(GroupRule.isProject(group) ? "project" : "group");
    if (group.getId() != null) this.out.field("id", group.getId().longValue());
    this.out.field("name", group.getName());
    if (visibility && group.getControlGroupName() != null) this.out.field("visibility", group.getControlGroupName());
    if (template && group.getOwnerDirectory() != null) this.out.field("template", group.getOwnerDirectory());
    if (group.getTitle() != null) this.out.field("title", group.getTitle());
    if (group.getDescription() != null) this.out.field("description", group.getDescription());
    if (group.getOwner() != null) this.out.field("owner", group.getOwner());
    writeSetting("detailstype", group.getDetailsType());
    writeSetting("relatedurl", group.getRelatedURL());
    writeSetting("message", group.getMessage());
    writeSetting("access", group.getAccess());
    writeSetting("commenting", group.getCommenting());
    writeSetting("moderation", group.getModeration());
    writeSetting("registration", group.getRegistration());
    writeSetting("defaultrole", group.getDefaultRole());
    writeSetting("defaultnotify", group.getDefaultNotify());
    this.out.field("common", group.isCommon());
    this.out.field("editurls", group.isEditURLs());
    if (properties && db != null) {
      try {
        GroupProperties.print(group, db, this.out);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      } catch (QueryFailedException ex) {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
    this.out.endObject();
  }

  private void writeSetting(String name, @Nullable String value) {
    if (value != null) this.out.field(name, value);
  }

  /**
   * Prints the group with its visibility and template, as a "group" or "project" object.
   */
  public void writeGroup(Group group) {
    writeGroup(group, true, true, false, null);
  }

  /**
   * Prints the group with no database: its properties are not printed.
   */
  public void writeGroup(Group group, boolean visibility, boolean template, boolean properties) {
    writeGroup(group, visibility, template, properties, null);
  }

  /**
   * Prints a group folder: its id, its group and, if asked, its URI.
   */
  public void writeGroupFolder(GroupURI groupfolder, boolean uri, Database db) {
    this.out.startObject("groupfolder");
    if (groupfolder.getId() != null) this.out.field("id", groupfolder.getId().longValue());
    Group group = groupfolder.getGroup();
    if (group != null) this.out.field("group", group.getName());
    URI folder = groupfolder.getURI();
    if (uri && folder != null) writeURI(folder, true, db);
    this.out.endObject();
  }

  /**
   * Prints a membership: its id, role, member and group.
   *
   * @param name   the name of the object, "membership" if <code>null</code>
   * @param member the member to print instead of the membership's, if already loaded
   * @param group  the group to print instead of the membership's, if already loaded
   */
  public void writeMembership(Membership membership, @Nullable String name, @Nullable Member member, @Nullable Group group) {
    this.out.startObject(name == null ? "membership" : name);
    this.out.field("id", membership.getMemberForGroupID().longValue());
    if (membership.getRole() != null) this.out.field("role", membership.getRole());
    Member m = member != null ? member : membership.getMember();
    if (m != null) writeMember(m, false);
    Group g = group != null ? group : membership.getGroup();
    if (g != null) writeGroup(g, false, false, false, null);
    this.out.endObject();
  }

  /**
   * Prints a comment (an XLink): its id, date, title, role and status, and as asked its author,
   * groups and properties.
   *
   * @param name       the name of the object, "comment" if <code>null</code>
   * @param group      the group to list instead of the comment's groups
   * @param author     whether to include the author
   * @param groups     whether to include the groups
   * @param properties whether to include the properties
   * @param content    whether to include the title
   * @param uri        the URI the comment is about, if known
   */
  public void writeComment(XLink comment, @Nullable Database db, @Nullable String name, @Nullable Group group, boolean author,
      boolean groups, boolean properties, boolean content, @Nullable URI uri) {
    this.out.startObject(name == null ? "comment" : name);
    if (comment.getId() != null) this.out.field("id", comment.getId().longValue());
    this.out.field("datetime", ISO8601.DATETIME.format(comment.getDate().getTime()));
    if (content && comment.getContentTitle() != null) this.out.field("title", comment.getContentTitle());
    if (comment.getContentRole() != null) this.out.field("contentrole", comment.getContentRole());
    if (comment.getStatus() != null) this.out.field("status", comment.getStatus());
    Member member = comment.getMember();
    if (author && member != null) writeMember(member, false, false, "author", null, false);
    if (groups) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      for (Group g : group != null ? List.of(group) : comment.getGroups()) {
        writeGroup(g, false, false, false, null);
      }
      this.out.endCollection();
    }
    if (properties && comment.getProperties() != null) this.out.field("properties", comment.getProperties());
    if (uri != null) writeURI(uri, false, db);
    this.out.endObject();
  }

  /**
   * Prints the workflows of a URI as a "workflow" object holding each as a comment.
   *
   * @param name the name of the object, "workflow" if <code>null</code>
   */
  public void writeWorkflow(List<XLink> workflows, boolean author, boolean groups, @Nullable URI uri, @Nullable String name) {
    this.out.startObject(name == null ? "workflow" : name);
    if (uri != null) writeURI(uri, false, null);
    this.out.startCollection("workflows", CollectionOption.JSON_ONLY);
    for (XLink workflow : workflows) {
      writeComment(workflow, null, null, null, author, groups, false, true, null);
    }
    this.out.endCollection();
    this.out.endObject();
  }

  /**
   * Prints a discussion: its thread id, title, reply count and, as asked, its root and last
   * comments.
   *
   * @param name   the name of the object
   * @param group  the group to list instead of the comments' groups
   * @param root   whether to include the root comment
   * @param last   whether to include the last reply
   * @param author whether to include the authors
   * @param uri    the URI of the discussion, if known
   */
  public void writeDiscussion(Discussion discussion, String name, Database db, @Nullable Group group, boolean root,
      boolean last, boolean author, @Nullable URI uri) {
    this.out.startObject(name);
    this.out.field("id", discussion.getThreadID().longValue());
    this.out.field("title", discussion.getTitle());
    if (discussion.getReplyCount() != null) this.out.field("replies", discussion.getReplyCount().intValue());
    if (root && discussion.getRootComment() != null) {
      writeComment(discussion.getRootComment(), db, "root", group, author, true, false, true, null);
    }
    if (last) writeComment(discussion.getLastReply(), db, "last", group, author, false, false, true, null);
    URI u = uri != null ? uri : discussion.getUri();
    if (u != null) writeURI(u, false, db);
    this.out.endObject();
  }

  /**
   * Prints a webhook: its id, name, URL, filters, payload, format and status.
   */
  public void writeWebhook(Webhook webhook) {
    this.out.startObject("webhook");
    if (webhook.getId() != null) this.out.field("id", webhook.getId().longValue());
    if (webhook.getName() != null) this.out.field("name", webhook.getName());
    this.out.field("url", webhook.getURL());
    this.out.field("server", Boolean.TRUE.equals(webhook.getServer()));
    if (webhook.getProjects() != null) this.out.field("projects", webhook.getProjectsCol());
    if (webhook.getGroups() != null) this.out.field("groups", webhook.getGroupsCol());
    if (webhook.getEvents() != null) this.out.field("events", webhook.getEventsCol());
    this.out.field("object", webhook.getObject().value());
    this.out.field("format", webhook.getFormat().value());
    this.out.field("insecuressl", webhook.allowsInsecureSSL());
    this.out.field("status", webhook.getStatus().value());
    this.out.endObject();
  }

  /**
   * Prints the URI with its details, as a "uri" object.
   */
  public void writeURI(URI uri) {
    writeURI(uri, true, null);
  }

  /**
   * @param uri     the URI
   * @param details whether to include its document id, media type and labels
   * @param db      the database of the request
   */
  public void writeURI(URI uri, boolean details, @Nullable Database db) {
    this.out.startObject("uri");
    if (uri.getId() != null) this.out.field("id", uri.getId().longValue());
    this.out.field("scheme", uri.getScheme());
    Host host = uri.getHost();
    if (host != null) this.out.field("host", host.getName());
    if (uri.getPort() != null) this.out.field("port", uri.getPort().intValue());
    this.out.field("path", uri.getPath());
    this.out.field("title", uri.getDisplayTitle());
    if (uri.isFolder()) this.out.field("folder", true);
    if (uri.isExternal()) this.out.field("external", true);
    if (details) {
      if (uri.getDocID() != null) this.out.field("docid", uri.getDocID());
      if (uri.getType() != null) this.out.field("mediatype", uri.getType());
      if (uri.getLabels() != null) this.out.field("labels", uri.getLabels());
    }
    this.out.endObject();
  }

  /**
   * Prints the OAuth client (never its secrets) as a "client" object.
   */
  public void writeClient(Client client) {
    this.out.startObject("client");
    if (client.getId() != null) this.out.field("id", client.getId().longValue());
    this.out.field("identifier", client.getIdentifier());
    if (client.getName() != null) this.out.field("name", client.getName());
    if (client.getRedirectURI() != null) this.out.field("redirect-uri", client.getRedirectURI());
    if (client.getClientURI() != null) this.out.field("client-uri", client.getClientURI());
    this.out.field("grant-type", client.getGrantType().toString());
    this.out.field("scope", Scope.normalize(client.getScopes()));
    this.out.field("confidential", client.isConfidential());
    this.out.field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    this.out.field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    if (client.getMember() != null) writeMember(client.getMember());
    this.out.endObject();
  }

  /**
   * Prints the OAuth access token as an "access-token" object.
   */
  public void write(AccessToken token) {
    this.out.startObject("access-token");
    this.out.field("token", token.token());
    this.out.field("client-id", token.clientId());
    this.out.field("member-id", token.memberId());
    this.out.field("scope", token.scope());
    this.out.field("expires-in", token.maxAge(TimeUnit.SECONDS));
    this.out.endObject();
  }

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name) {
    this.out.startCollection(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, String value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, long value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, int value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, Collection<String> values) {
    this.out.field(name, values);
  }

  @Override
  public void flush() {
    this.out.flush();
  }

  /**
   * Flushes, and closes the writer of a printer made by {@link #newWriter(Writer, OutputType)}.
   */
  @Override
  public void close() {
    flush();
    if (this.writer != null) {
      try {
        this.writer.close();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  @Override
  public String toString() {
    return this.out.toString();
  }

}
