package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jdo.Query;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries on the database, all in JDOQL with parameters.
 */
public final class DatabaseQuery {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

  /**
   * Queries taking longer than this number of milliseconds are logged.
   */
  public static long profiling = 1000;

  /**
   * Filter on the replies of a thread visible in some groups, drafts excluded.
   */
  private static final String REPLIES = "this.replyTo.id == pthread && this.groups.contains(g) && pgroups.contains(g.name)"
      + " && (this.accepted || !this.authorOnly)";

  private static final String NOT_ARCHIVED = " && (this.contentRole == null"
      + " || !(this.contentRole.startsWith('archive-') || this.contentRole == 'Archive'))";

  private static final String REPLIES_PARAMETERS = "Long pthread, java.util.Collection pgroups";

  private DatabaseQuery() {
  }

  /**
   * Sets the range of results of a query for a page.
   *
   * @param q       The query
   * @param page    The page, starting at 1
   * @param size    The number of results on a page
   * @param plusOne Whether to return one more result (to know whether there is a next page)
   */
  public static void setPaging(Query<?> q, int page, int size, boolean plusOne) {
    long from = (long) Math.max(page - 1, 0) * size;
    q.setRange(from, from + size + (plusOne ? 1 : 0));
  }

  /**
   * Logs an exception thrown by a query.
   *
   * @param ex The exception
   */
  public static void logDatabaseException(Exception ex) {
    LOGGER.error("Database query failed: {}", ex.getMessage(), ex);
  }

  /**
   * @return the type of database in the settings, for example "PostgreSQL".
   */
  public static @Nullable String getDatabaseType() {
    return DatabaseSettings.get("DatabaseType");
  }

  public static @Nullable XLink getXLinkById(Database db, @Nullable Long id) throws QueryFailedException {
    return id == null ? null : unique(db, XLink.class, "this.id == p", "Long p", id);
  }

  public static @Nullable URI getURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return id == null ? null : unique(db, URI.class, "this.id == p", "Long p", id);
  }

  public static @Nullable URI getURIBySchemePortPath(Database db, String scheme, int port, String path) throws QueryFailedException {
    return unique(db, URI.class, "this.scheme == ps && this.port == pp && this.path == pa",
        "String ps, Integer pp, String pa", scheme, port, path);
  }

  public static @Nullable Group getGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return id == null ? null : unique(db, Group.class, "this.id == p", "Long p", id);
  }

  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    return unique(db, Group.class, "this.name == p", "String p", name);
  }

  public static @Nullable Member getMemberById(Database db, @Nullable Long id) throws QueryFailedException {
    return id == null ? null : unique(db, Member.class, "this.id == p", "Long p", id);
  }

  public static @Nullable Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return unique(db, Member.class, "this.username == p", "String p", username);
  }

  /**
   * @return the member with this email (ignoring case) or <code>null</code>.
   */
  public static @Nullable Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    return unique(db, Member.class, "this.email.toLowerCase() == p", "String p", email.toLowerCase());
  }

  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host)
      throws QueryFailedException {
    return unique(db, Publication.class, "this.publicationId == p && this.host == h", "String p, " + Host.class.getName() + " h",
        publicationId, host);
  }

  /**
   * @return the groups of the XLinks (comments, cross-references) pointing to the URI.
   */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriId) throws QueryFailedException {
    Set<Group> groups = new LinkedHashSet<>();
    for (XLink x : query(db, XLink.class, "this.locatorsForXLink.contains(l) && l.locator.uri.id == p",
        "com.obvavik.db.model.LocatorForXLink l", "this.id ascending", -1, 0, "Long p", uriId)) {
      groups.addAll(x.getGroups());
    }
    return groups;
  }

  /**
   * @return the first reply to the thread visible in the groups, or <code>null</code>.
   */
  public static @Nullable XLink getFirstReplyByGroupsArchivedAccepted(Database db, XLink root, Collection<String> groupNames,
      boolean archived, boolean acceptedOnly) throws QueryFailedException {
    List<XLink> replies = getReplies(db, root.getId(), groupNames, archived, acceptedOnly, "this.id ascending", 1, 1);
    return replies.isEmpty() ? null : replies.getFirst();
  }

  /**
   * @return the last reply to the thread visible in the groups, or <code>null</code>.
   */
  public static @Nullable XLink getLastReplyByGroupsArchivedAccepted(Database db, Long threadId, Collection<String> groupNames,
      boolean archived, boolean acceptedOnly) throws QueryFailedException {
    List<XLink> replies = getReplies(db, threadId, groupNames, archived, acceptedOnly, "this.id descending", 1, 1);
    return replies.isEmpty() ? null : replies.getFirst();
  }

  /**
   * @param page The page, starting at 1
   * @param size The number of replies on a page
   * @return the replies to the thread visible in the groups, oldest first.
   */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink root, Collection<String> groupNames,
      boolean archived, boolean acceptedOnly, int page, int size) throws QueryFailedException {
    return getReplies(db, root.getId(), groupNames, archived, acceptedOnly, "this.id ascending", page, size);
  }

  /**
   * @return the number of accepted replies to the thread visible in the groups, archived ones excluded.
   */
  public static Integer getReplyCount(Database db, Long threadId, Collection<String> groupNames) throws QueryFailedException {
    if (groupNames.isEmpty()) return 0;
    long before = System.currentTimeMillis();
    try (Query<XLink> q = db.getPersistenceManager().newQuery(XLink.class, REPLIES + NOT_ARCHIVED + " && this.accepted")) {
      q.declareVariables(Group.class.getName() + " g");
      q.declareParameters(REPLIES_PARAMETERS);
      q.setResult("count(distinct this)");
      return ((Long) q.execute(threadId, groupNames)).intValue();
    } catch (Exception ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage(), ex);
    } finally {
      profile(before);
    }
  }

  /**
   * @return the drafts of the member replying to the thread, oldest first.
   */
  public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, Long memberId, Long threadId) throws QueryFailedException {
    return query(db, XLink.class, "this.member.id == pm && this.replyTo.id == pt && this.authorOnly && !this.accepted",
        null, "this.id ascending", -1, 0, "Long pm, Long pt", memberId, threadId);
  }

  private static List<XLink> getReplies(Database db, @Nullable Long threadId, Collection<String> groupNames, boolean archived,
      boolean acceptedOnly, String ordering, int page, int size) throws QueryFailedException {
    if (threadId == null || groupNames.isEmpty()) return new ArrayList<>();
    String filter = REPLIES + (archived ? "" : NOT_ARCHIVED) + (acceptedOnly ? " && this.accepted" : "");
    return query(db, XLink.class, filter, Group.class.getName() + " g", ordering, page, size, REPLIES_PARAMETERS, threadId, groupNames);
  }

  /**
   * Returns the first object matching the filter.
   *
   * @param db         The database
   * @param cl         The class of the object
   * @param filter     The JDOQL filter
   * @param parameters The parameter declarations
   * @param values     The parameter values, in the order they are declared
   *
   * @return the first object found or <code>null</code>
   * @throws QueryFailedException if the query failed
   */
  public static <T> @Nullable T unique(Database db, Class<T> cl, String filter, String parameters, Object... values)
      throws QueryFailedException {
    List<T> found = query(db, cl, filter, null, null, 1, 1, parameters, values);
    return found.isEmpty() ? null : found.getFirst();
  }

  /**
   * Returns all the objects matching the filter, by ID.
   *
   * @see #unique(Database, Class, String, String, Object...)
   */
  public static <T> List<T> list(Database db, Class<T> cl, String filter, String parameters, Object... values)
      throws QueryFailedException {
    return query(db, cl, filter, null, "this.id ascending", -1, 0, parameters, values);
  }

  @SuppressWarnings("unchecked")
  private static <T> List<T> query(Database db, Class<T> cl, String filter, @Nullable String variables, @Nullable String ordering,
      int page, int size, String parameters, Object... values) throws QueryFailedException {
    long before = System.currentTimeMillis();
    try (Query<T> q = db.getPersistenceManager().newQuery(cl, filter)) {
      if (variables != null) q.declareVariables(variables);
      q.declareParameters(parameters);
      if (ordering != null) q.setOrdering(ordering);
      if (variables != null) q.setResult("distinct this");
      if (page > 0) setPaging(q, page, size, false);
      return new ArrayList<>((Collection<T>) q.executeWithArray(values));
    } catch (Exception ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage(), ex);
    } finally {
      profile(before);
    }
  }

  private static void profile(long before) {
    long diff = System.currentTimeMillis() - before;
    if (diff > profiling) {
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      LOGGER.warn("DB-JDO: Query {} ---> {}ms.", st.length > 3 ? st[3] : null, diff);
    }
  }

}
