package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a discussion thread, loading its comments from the database on demand.
 */
public final class Discussion {

  private final static Logger LOGGER = LoggerFactory.getLogger(Discussion.class);

  /**
   * The root comment of this discussion
   */
  private @Nullable XLink rootXLink = null; // Set in constructor if not null

  private final Long threadID;

  private boolean forModeration = false;

  private @Nullable Integer replyCount = null;

  private Long lastCommentID = null; // Set in constructor if not null
  private Date lastCommentDate = null; // Set in constructor if not null

  private final Collection<String> groupNames;

  private @Nullable XLink firstReply = null;

  /**
   * The last loaded comment
   */
  private XLink lastReply = null;

  private  XLink draftReply = null;

  /**
   * The last loaded replies
   */
  private List<XLink> replies = null;

  /**
   * Short description of the last comment
   */
  private String title = null;

  /**
   * URI of the thread.
   * In case of comments of workflow, used for updating title of the discussion.
   */
  private @Nullable URI uri = null;

  private @Nullable Locator locator = null;

  /**
   * Whether the archive replies are loaded
   */
  private boolean archiveLoaded = false;

  /**
   * Whether all replies are loaded
   */
  private boolean allLoaded = false;

  private boolean rootLoaded = false;

  /**
   * Whether the discussion has been attached or not
   */
  private boolean attached = false;

  /**
   * Creates a new discussion from the root comment
   * @param root The XLink for the root comment
   */
  public Discussion(XLink root, Collection<String> groupNames) {
    this.rootXLink = Objects.requireNonNull(root, "Root XLink can not be null");
    this.threadID = Objects.requireNonNull(root.getId(), "Root XLink must have an ID");
    this.groupNames = groupNames;
  }

  /**
   * Creates a new discussion from the thread ID.
   */
  public Discussion(Long threadId, Collection<String> groupNames) {
    this.threadID = Objects.requireNonNull(threadId, "Thread ID can not be null");
    this.groupNames = groupNames;
  }

  /**
   * Creates a discussion from thread information
   * @param threadId The ID of the thread
   * @param groupNames Names of the groups used to filter the replies
   */
  public Discussion(Long threadId, @Nullable Integer replyCount, Long lastCommentId, Date lastCommentDate, Collection<String> groupNames) {
    this.threadID = Objects.requireNonNull(threadId, "Thread ID cannot be null");
    this.replyCount = replyCount;
    this.lastCommentID = Objects.requireNonNull(lastCommentId, "lastCommentId cannot be null");
    this.lastCommentDate = Objects.requireNonNull(lastCommentDate, "lastCommentDate can not be null");
    this.groupNames = groupNames;
  }

  /**
   * For moderation, comments that are not accepted are loaded as well.
   */
  public void setForModeration(boolean forModeration) {
    this.forModeration = forModeration;
  }

  public Long getThreadID() {
    return threadID;
  }

  public @Nullable Integer getReplyCount() {
    return replyCount;
  }

  public Long getLastCommentID() {
    return this.lastCommentID;
  }

  public Date getLastCommentDate() {
    return this.lastCommentDate;
  }

  public String getTitle() {
    return this.title;
  }

  public @Nullable XLink getRootComment() {
    // This stays null until loadRootComment accepts the root, even when rootXLink is already set.
    return rootLoaded ? this.rootXLink : null;
  }

  public XLink getLastReply() {
    return this.lastReply;
  }
  
  public XLink getDraftReply() {
    return this.draftReply;
  }
  
  public List<XLink> getReplies() {
    // Replies exist only after loadAllComments or loadArchiveComments. Before the root is
    // accepted, a loaded first reply is returned as a one-item list. Otherwise the result is null.
    return (this.allLoaded || this.archiveLoaded) ? this.replies : (!this.rootLoaded && this.firstReply != null) ? List.of(firstReply) : null;
  }
  
  public @Nullable URI getUri() {
    return this.uri;
  }

  public Locator getLocator() {
    return this.locator;
  }

  /**
   * Loads the first comment in this thread.
   */
  public void loadFirstComment(Database db) {
    // If the root comment has already been loaded, there is no first reply
    loadRootComment(db);
    if (!rootLoaded) {
      if (firstReply != null || rootXLink == null) return;
      try {
        // Load the first reply in the thread
        firstReply = DatabaseQuery.getFirstReplyByGroupsArchivedAccepted(db, rootXLink, groupNames, false, !forModeration);
      }
      catch (QueryFailedException ex) {
        LOGGER.error("Failed to load first reply", ex);
      }
    }
  }

  /**
   * Load the root comment, unless it has already been loaded.
   *
   * This does everything that is required for the root comment.
   */
  public void loadRootComment(Database db) {
    // Return early if we already have the information loaded
    if (rootLoaded) return;

    if (rootXLink == null) {
      try {
        rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
      }
    }
    // The root is accepted only if it is a comment, is accepted or in moderation mode, and is not
    // archived unless archived replies are being loaded. Once rootLoaded is true it is never
    // reset.
    if (rootXLink != null && (rootXLink.isAccepted() || forModeration) && XLinks.isComment(rootXLink) && (this.archiveLoaded || !XLinks.isArchived(rootXLink))) {
      rootLoaded = true;
    }
    if (title == null && rootLoaded) {
      setTitle(rootXLink);
    }
  }

  /**
   * Loads the last comment in this thread.
   */
  public void loadLastComment(Database db, boolean countReplies) {

    // If we have already loaded the last comment, there is nothing to do
    if (lastReply != null) return;

    // If we know the ID of the last comment...
    if (lastCommentID != null) {
      // The last comment is the root itself, so there is no separate reply to fetch.
      if (this.threadID.equals(lastCommentID)) {
        loadRootComment(db);
      } else {
        try {
          this.lastReply = DatabaseQuery.getXLinkById(db, lastCommentID);
          setTitle(this.lastReply);
        }
        catch (QueryFailedException ex) {
          LOGGER.error("Failed to load last reply ({}): {}", lastCommentID, ex.getMessage());
        }
      }
    } else {
      // Load the last comment in the thread
      XLink reply = null;
      // With no group names no query runs, and the root becomes the last comment.
      if (!groupNames.isEmpty()) {
        try {
          reply = DatabaseQuery.getLastReplyByGroupsArchivedAccepted(db, this.threadID, groupNames, false, !forModeration);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load last reply", ex);
        }
      }
      // If the comment ID is not lower than the thread ID, then it's a reply. Otherwise, the root is the last comment.
      if (reply != null && this.threadID <= reply.getId()) {
        this.lastReply = reply;
        this.lastCommentID = reply.getId();
        this.lastCommentDate = reply.getDate();
        setTitle(this.lastReply);
      } else {
        loadRootComment(db);
        // The root is null when its lookup failed (logged there) or found nothing.
        if (this.rootXLink != null) {
          this.lastCommentID = this.rootXLink.getId();
          this.lastCommentDate = this.rootXLink.getDate();
        }
      }
    }

    if (countReplies) {
      loadReplyCount(db);
    }
  }

  /**
   * Loads the number of replies for this thread.
   */
  public void loadReplyCount(Database db) {
    // A null count means not yet loaded. A count of 0 is kept and not queried again.
    if (this.replyCount != null) return;

    if (rootXLink == null) {
      try {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
        return;
      }
    }

    // When the root is also the last comment the thread has no replies, so no count query is run.
    if (this.threadID.equals(lastCommentID)) {
      this.replyCount = 0;
    } else {
      // Count the replies in the thread
      try {
        this.replyCount = DatabaseQuery.getReplyCount(db, this.threadID, groupNames);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load reply count ({}): {}", this.threadID, ex.getMessage());
        return;
      }
    }

    // An archived root lowers the count by one, so 3 becomes 2; a count of 0 stays 0.
    if (XLinks.isArchived(this.rootXLink) && this.replyCount > 0) {
      this.replyCount--;
    }
  }

  /**
   * Load all active replies for this comment.
   */
  public void loadAllComments(Database db, int size) {

    if (this.allLoaded) return;

    // Archived replies held from an earlier archive load are dropped so that active ones are
    // loaded in their place.
    if (this.archiveLoaded) {
      this.replies = null;
    }

    // The flags are set before loading, so loadRootComment sees archiveLoaded as false, and a
    // repeated call returns early even if the load failed.
    this.allLoaded = true;
    this.archiveLoaded = false;

    loadRootComment(db);

    if (this.replies == null) {
      this.replies = new ArrayList<>();
      if (!groupNames.isEmpty()) {
        // Load the replies in the thread
        try {
          // Replies are requested from position 1, up to size - 1 of them. With a size of 10 that
          // is 9 replies.
          this.replies.addAll(DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, rootXLink, groupNames, false, !forModeration, 1, size - 1));
        }
        catch (QueryFailedException ex) {
          LOGGER.error("Failed to load replies", ex);
          // A failed query is not the end of the thread: no last comment or count is taken.
          return;
        }
      }
    }
    // Fewer results than requested means the list reaches the end of the thread, so the last
    // comment can be taken from it.
    if (this.replies.size() < size - 1) {
      setLastCommentFields();
    }
    loadLastComment(db, true);
  }

  /**
   * Loads the archived comments of a thread.
   */
  public void loadArchiveComments(Database db, int size) {

    if (this.archiveLoaded) return;

    this.allLoaded = false;
    this.archiveLoaded = true;

    loadRootComment(db);

    this.replies = new ArrayList<>();
    // With a size of 1 or less, no replies are requested and the root becomes the last comment.
    if (size > 1 && !groupNames.isEmpty()) {
      try {
        this.replies.addAll(DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, rootXLink, groupNames, true, !forModeration, 1, size - 1));
      }
      catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies", ex);
        return;
      }
    }

    if (this.replies.size() < size - 1) {
      setLastCommentFields();
    }
    loadLastComment(db, true);
  }

  private void setLastCommentFields() {
    // Iterate backwards to find the first non-archived reply
    final ListIterator<XLink> repi = this.replies.listIterator(this.replies.size());
    XLink reply = null;
    while (repi.hasPrevious()) {
      reply = repi.previous();
      if (!XLinks.isArchived(reply))
        break;
    }
    if (reply != null && this.threadID <= reply.getId()) {
      this.lastCommentID = reply.getId();
      this.lastCommentDate = reply.getDate();
      setTitle(reply);
    } else {
      // No reply at all, reply is the root comment
      this.lastCommentID = rootXLink.getId();
      this.lastCommentDate = rootXLink.getDate();
    }
  }

  public void loadDraftComment(Database db, @Nullable Member member) {
    if (member == null) return;
    if (this.rootXLink == null) {
      try {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
      }
    }
    // A draft root written by this member counts as loaded whether or not it is accepted.
    if (this.rootXLink != null && this.rootXLink.isAuthorOnly() && member.equals(this.rootXLink.getMember())) {
      // Root is itself a draft
      rootLoaded = true;
    } else {
      // If the root is not a draft, check if the user has drafted a reply to this thread
      try {
        List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, member.getId(), threadID);
        if (!drafts.isEmpty()) {
          // Only the first draft returned is used.
          draftReply = drafts.getFirst();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load draft xlink ({}): ", this.threadID, ex);
      }
    }
  }

  public void loadLocator(Database db) {
    if (this.locator != null) return;

    try {
      if (this.rootXLink == null) {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      }
      final Collection<LocatorForXLink> lfxs = this.rootXLink.getLocatorsForXLinkCol();
      // The loop does not break, so the last locator with no role wins.
      for (final LocatorForXLink lfx : lfxs) {
        if (lfx.getRole() != null)
          continue;
        locator = lfx.getLocator();
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load locator for thread ({}): {}", this.threadID, ex.getMessage());
    }
  }

  public void loadUri(Database db, @Nullable Group group) {
    if (this.uri != null) return;

    try {
      if (this.rootXLink == null) {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      }

      if (this.locator == null) {
        loadLocator(db);
      }

      if (this.locator != null) {
        this.uri = this.locator.getURI();
      }
      // The uri is set before the titles, so workflow comments take the URI display title. The
      // last reply is applied second, so its title wins when it is loaded.
      setTitle(rootXLink);
      setTitle(lastReply);

    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load uri for thread ({}): {}", this.threadID, ex.getMessage());
    }

  }

  /**
   * Sets the title for the original comment or last reply.
   */
  private void setTitle(@Nullable XLink xlink) {
    if (xlink == null) return;

    if (XLinks.isWorkflow(xlink) && this.uri != null) {
      this.title = this.uri.getDisplayTitle();
    } else {
      this.title = xlink.getContentTitle();
    }
  }

  @Override
  public String toString() {
    return "Discussion "+threadID;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Discussion && this.threadID.equals(((Discussion) obj).threadID);
  }

  @Override
  public int hashCode() {
    // The hash depends only on threadID, matching equals. IDs beyond int range are truncated, but
    // equal IDs still hash equally.
    return this.threadID.intValue();
  }

  public boolean isAttached() {
    return this.attached;
  }

  public void setAttached(boolean attached) {
    this.attached = attached;
  }


}
