/*
 * Declares one callback for each kind of data change: memberships, members, groups, projects,
 * versions, workflows, tasks, comments, URIs, documents, URLs, folders, publications and group
 * folders, plus a server-start call. Every change callback takes the open Database first and a
 * ChangesBatch second, which is null when the change was made alone. ChangesManager calls each
 * registered listener in registration order. It logs any RuntimeException a listener throws
 * instead of passing it on, so one failing listener does not stop the others.
 */
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Receives the changes reported to the {@link ChangesManager}.
 *
 * <p>Each method is called on the thread that made the change, after it was committed, with that
 * thread's open database; the groups are the groups the changed object belongs to.
 */
public interface ChangesListener {

  /**
   * Receives the full MemberForGroup, whereas deleteMembership gets only the membership id and its
   * group.
   */
  void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership);

  void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership);

  void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group);

  void createMember(Database db, @Nullable ChangesBatch batch, Member member);

  void modifyMember(Database db, @Nullable ChangesBatch batch, Member member);

  /**
   * Gets no Member object, only the member's id, username and email.
   */
  void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email);

  void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name);

  void createGroup(Database db, @Nullable ChangesBatch batch, Group group);

  void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  /**
   * ChangesManager.modifyGroup, modifyProject and modifyGroupProperties always pass a null batch,
   * so an implementation must accept null here.
   */
  void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group);

  void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group);

  void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  void createProject(Database db, @Nullable ChangesBatch batch, Group project);

  void modifyProject(Database db, @Nullable ChangesBatch batch, Group project);

  void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name);

  void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups);

  void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups);

  void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups);

  /**
   * This overload of taskUpdated gets only a root xlink id instead of the task XLink, so an
   * implementation must handle both forms.
   */
  void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups);

  void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups);

  void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /**
   * The docid may be null, while uriid and path are always given; deleteURL and deleteFolder take
   * the same arguments.
   */
  void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added);

  /**
   * Gets the added, modified and removed URIs as objects, but the deleted ones only as ids in
   * deletedUriids.
   */
  void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids);

  void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed);

  void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups);

  void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups);

  /**
   * Unlike the other group-folder callbacks, this one gets the folder only as its id and path, not
   * as a GroupURI.
   */
  void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups);

  /**
   * The server has started.
   */
  void serverStart();

}
