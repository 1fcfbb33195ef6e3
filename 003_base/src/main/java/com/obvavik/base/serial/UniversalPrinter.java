package com.obvavik.base.serial;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;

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
   * @param properties whether to include its properties
   * @param db         the database, to read the properties
   */
  public void writeGroup(Group group, boolean visibility, boolean template, boolean properties, Database db) {
    this.out.startObject(GroupRule.isProject(group) ? "project" : "group");
    if (group.getId() != null) this.out.field("id", group.getId().longValue());
    this.out.field("name", group.getName());
    if (visibility && group.getControlGroupName() != null) this.out.field("visibility", group.getControlGroupName());
    if (template && group.getOwnerDirectory() != null) this.out.field("template", group.getOwnerDirectory());
    if (properties) {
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

  /**
   * @param uri     the URI
   * @param details whether to include its document id, media type and labels
   * @param db      the database of the request
   */
  public void writeURI(URI uri, boolean details, Database db) {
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
