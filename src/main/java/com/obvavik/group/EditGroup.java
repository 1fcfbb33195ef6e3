/*
 * Updates a group's settings from request parameters and answers with the updated group. Each
 * setting parameter that is present is handed to a GroupMediator, and request parameters named
 * "property.*" and "defaultproperty.*" are merged with the group's current overwritten properties.
 * The mediator then applies the edit using the caller's administrator and project-manager
 * standing, and the transaction is committed. After that, the group may be reindexed, change
 * records are written and cached memberships are cleared. A FoundationException sets a bad-request
 * error and returns before any group output is written.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Handler for editing a group.
 *
 */
@Requires(member = true, group = true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class EditGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The permission check is built for the group carried by the request, the same group that
    // process edits.
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Each value is null when the parameter is absent. Every setter below is guarded by a null
    // test, so a missing parameter leaves that setting untouched.
    String description   = req.getParameter(StandardParameters.description);
    String title         = req.getParameter(StandardParameters.title);
    String owner         = req.getParameter(StandardParameters.owner);
    String visibility    = req.getParameter(StandardParameters.visibility);
    String template      = req.getParameter(StandardParameters.template);
    String detailstype   = req.getParameter(StandardParameters.detailstype);
    String relatedurl    = req.getParameter(StandardParameters.relatedurl);
    String message       = req.getParameter(StandardParameters.message);
    String access        = req.getParameter(StandardParameters.access);
    String commenting    = req.getParameter(StandardParameters.commenting);
    String moderation    = req.getParameter(StandardParameters.moderation);
    String registration  = req.getParameter(StandardParameters.registration);
    String defaultrole   = req.getParameter(StandardParameters.defaultrole);
    String defaultnotify = req.getParameter(StandardParameters.defaultnotify);
    String common        = req.getParameter(StandardParameters.common);
    String editurls      = req.getParameter(StandardParameters.editurls);

    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    Member authMember = req.getAuthenticatedMember();
    assert authMember != null;

    // Both flags come from the authenticated member's user details and are only passed to
    // mediator.edit, which decides what they allow.
    UserDetails userdetails = new UserDetailsManager().get(db, authMember.getId());
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    Group templateProj = GroupRule.getTemplateProject(db, group);
    // The caller is a project manager only if the group has a template project, that template is
    // itself a project, and the member's flags name them manager of that project's name.
    boolean projectManager = templateProj != null && GroupRule.isProject(templateProj) &&
        MemberRule.isProjectManager(templateProj.getName(), userdetails.flags());

    boolean modified;
    try {
      GroupMediator mediator = new GroupMediator(db);
      if (description != null) {
        mediator.setDescription(description);
      }
      if (title != null) {
        mediator.setTitle(title);
      }
      if (owner != null) {
        mediator.setOwner(owner);
      }
      // Visibility is compared against the group's control group name and is set only when it
      // differs.
      if (visibility != null && !visibility.equals(group.getControlGroupName())) {
        mediator.setVisibility(visibility);
      }
      // The owner directory is captured before the edit so that, after the commit, a template
      // change can be detected for reindexing.
      String oldTemplate = group.getOwnerDirectory();
      if (template != null && !template.equals(group.getOwnerDirectory())) {
        mediator.setTemplate(template);
      }
      if (detailstype != null) {
        mediator.setDetailstype(detailstype);
      }
      if (relatedurl != null) {
        mediator.setRelatedurl(relatedurl);
      }
      if (message != null) {
        mediator.setMessage(message);
      }
      if (access != null) {
        mediator.setAccess(access);
      }
      if (commenting != null) {
        mediator.setCommenting(commenting);
      }
      if (moderation != null) {
        mediator.setModeration(moderation);
      }
      if (registration != null) {
        mediator.setRegistration(registration);
      }
      if (defaultrole != null) {
        mediator.setDefaultrole(defaultrole);
      }
      if (defaultnotify != null) {
        mediator.setDefaultnotify(defaultnotify);
      }
      if (common != null) {
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // becomes false.
        mediator.setCommon(Boolean.valueOf(common));
      }
      if (editurls != null) {
        mediator.setEditURLs(Boolean.valueOf(editurls));
      }

      // Properties are gathered into the mediator before edit runs, and the returned flag tells
      // edit and the later change record whether properties differ.
      boolean editProperties = handleProperties(req, group, mediator, db);
      modified = mediator.edit(group, admin, projectManager, editProperties);
      // The commit comes before reindexing and change records, so those run only once the edit is
      // committed. An exception from edit skips the commit.
      req.getTransaction().commit();
      // Reindexing needs four conditions: a template parameter was sent, the owner directory after
      // the edit is non-null, it differs from oldTemplate, and the group is not a project. For
      // example, old "a" and new "b" triggers it, but if the directory is still "a" it does not.
      if ((template != null) && (group.getOwnerDirectory() != null) &&
          !group.getOwnerDirectory().equals(oldTemplate) && !(GroupRule.isProject(group))) {
        IndexMaster.getInstance().updateIndex(group, db);
      }
      // The change is recorded as a project or a group modification depending on what the group
      // is.
      if (modified) {
        if (GroupRule.isProject(group)) {
          ChangesManager.getInstance().modifyProject(db, group);
        } else {
          ChangesManager.getInstance().modifyGroup(db, group);
        }
      }
      // Property changes are recorded separately, even when edit reported no other modification.
      if (editProperties) {
        ChangesManager.getInstance().modifyGroupProperties(db, group);
      }
      // remove all cached memberships
      new MembershipCache().removeAll();
    } catch (FoundationException ex) {
      // The exception's message is returned to the client as the error detail.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER,
          ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject(GroupRule.isProject(group) ? "project-modification" : "group-modification");
    out.writeGroup(group, true, true, false, db);
    out.endObject();
    out.flush();
  }

  /**
   * Process the group properties
   * @param req The generator request
   * @param grp The group to modify
   * @param mediator The mediator
   * @param db The database
   * @return <code>true</code> if the group properties were modified
   * @throws IOException Thrown if there was a problem
   */
  private boolean handleProperties(GeneratorRequest req, Group grp, GroupMediator mediator,
      Database db) throws IOException, QueryFailedException {
    // These are the group's current overwritten properties, used both to detect changes and to
    // carry values over.
    Properties currentProps = GroupProperties.getOverwritten(db, grp);
    boolean updateProperties = false;
    Set<String> pnames = req.getParameters().keySet();

    // First, set all the new properties
    for (String pname : pnames) {
      // Only request parameters with the "property." prefix take part in this first pass.
      if (!pname.startsWith("property.")) {
        continue;
      }
      // Strips the nine-character "property." prefix, so "property.theme" becomes "theme".
      String propName = pname.substring(9);
      String propValue = req.getParameter(pname);
      // A matching "defaultproperty.<name>" of "true" turns the value into null, so it is not
      // passed to the mediator and reverts to its default.
      if ("true".equals(req.getParameter("defaultproperty." + propName))) {
        propValue = null;
      }
      String currentValue = currentProps.getProperty(propName);
      // Any difference flags an update, including a reset of a property that is currently set. For
      // example, current "blue" with request "red" sets the flag, while request "blue" does not.
      if (!Strings.equals(currentValue, propValue)) {
        updateProperties = true;
      }
      // Unchanged values are still passed to the mediator; only null values are skipped.
      if (propValue != null) {
        mediator.setProperty(propName, propValue);
      }
    }

    // Then keep any old properties not in the request, unless reset to their default.
    Enumeration<Object> epnames = currentProps.keys();
    // The second pass walks the current properties rather than the request.
    while (epnames.hasMoreElements()) {
      String pname = (String) epnames.nextElement();
      // Resetting an existing property counts as an update, and its old value is not carried over.
      if ("true".equals(req.getParameter("defaultproperty." + pname))) {
        updateProperties = true;
      } else if (req.getParameter("property." + pname) == null) {
        mediator.setProperty(pname, currentProps.getProperty(pname));
      }
    }
    return updateProperties;
  }

}
