package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * Utilities associated with XLinks.
 */
public final class XLinks {

  /**
   * Do not allow instances of this class to be created.
   */
  private XLinks() {
  }

  /**
   * Return whether this XLink is an comment or not.
   *
   * <p>Note: this is based on the role of the XLink.
   *
   * @param xlink The XLink to test.
   * @return <code>true</code> if this XLink is a comment or not; <code>false</code> otherwise.
   */
  public static boolean isComment(@Nullable XLink xlink) {
    if (xlink == null) {
      return false;
    }
    String role = xlink.getContentRole();
    // Release roles count as comments only when a status is set. Each role also counts under its
    // "archive-" prefixed form.
    return "Comment".equals(role) || "File Attachment".equals(role) || "Workflow".equals(role) ||
      "archive-Comment".equals(role) || "archive-File Attachment".equals(role) ||
      "archive-Workflow".equals(role) ||
      (("Documentation-Release".equals(role) || "archive-Documentation-Release".equals(role)) &&
          xlink.getStatus() != null);
  }

  /**
   * Indicates if the specified link has been archived
   *
   * @param xlink The link
   *
   * @return true if archived, false otherwise
   */
  public static boolean isArchived(@Nullable XLink xlink) {
    String role = xlink == null? null : xlink.getContentRole();
    // Archived means the role has the "archive-" prefix or is exactly "Archive"; a null link or
    // role is not archived.
    return role != null && (role.startsWith("archive-") || "Archive".equals(role));
  }

  /**
   * Indicates if this XLink is a draft or not. A draft is one that is not
   * accepted and is only visible to its author.
   *
   * @return <code>true</code> if this XLink is a draft;
   *         <code>false</code> otherwise.
   */
  public static boolean isDraft(@Nullable XLink xlink) {
    // An accepted link is never a draft, even when it is author-only.
    return xlink != null && !xlink.isAccepted() && xlink.isAuthorOnly();
  }

  /**
   * Returns the root of the specified XLink thread.
   *
   * @param xlink The XLink
   * @return The root of the XLink thread, which could be this XLink.
   */
  public static XLink getThreadRoot(XLink xlink) {
    XLink root = xlink;
    // Only the first element of the reply-to iterator is used as the root; with none, the link is
    // its own root.
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) {
      root = thread.next();
    }
    return root;
  }

  /**
   * Return whether this XLink is a version or not.
   *
   * @param xlink The XLink to test.
   *
   * @return <code>true</code> if this XLink is a version;
   *         <code>false</code> otherwise.
   */
  public static boolean isVersion(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    // Unlike isComment and isWorkflow, no status is required here and archived roles do not count.
    return "Documentation-Release".equals(role) ||
        "Documentation-Version".equals(role);
  }

  /**
   * Return whether this XLink is an edit note or not.
   *
   * @param xlink The XLink to test.
   *
   * @return <code>true</code> if this XLink is a edit note;
   *         <code>false</code> otherwise.
   */
  public static boolean isEditNote(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    return "Documentation-Note".equals(role) ||
        "archive-Documentation-Note".equals(role);
  }

  /**
   * Return whether this XLink is a workflow message.
   *
   * @param xlink The XLink to test.
   *
   * @return <code>true</code> if this XLink is a workflow message;
   *         <code>false</code> otherwise.
   */
  public static boolean isWorkflow(@Nullable XLink xlink) {
    if (xlink == null) {
      return false;
    }
    // ValidDocRelease condition
    String role = xlink.getContentRole();
    // A status is required for all four roles, so a "Workflow" link without status is not a
    // workflow message here, although isComment still counts it.
    return ("Workflow".equals(role) ||
        "Documentation-Release".equals(role) ||
        "archive-Workflow".equals(role) ||
        "archive-Documentation-Release".equals(role))
        && xlink.getStatus() != null;
  }
}
