package com.obvavik.layout.ui;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;
import com.obvavik.layout.servlet.LayoutContext;

import java.io.IOException;
import java.time.ZoneId;

import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the layout context information.
 *
 * <p>
 * Here is a detailed description of the elements
 * <ul>
 * <li>ui: basic information about the configuration of the UI.
 * <li>session: information about the session and logged in member.
 * <li>constants: values of the main settings.
 * <li>resolved-host: name of the host.
 * <li>context: the context of the current request (group and possibly uri).
 * <li>server-message: message to display to all users.
 * </ul>
 */
public class LayoutContextInfo implements ContentGenerator {

  /**
   * Logger for debugging.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(LayoutContextInfo.class);

  /**
   * Required.
   */
  public LayoutContextInfo() {
  }

  /**
   * Sections are written in a fixed order, all inside one try block. If any section throws, the
   * sections after it are skipped and only a comment is written. The session section is written
   * even when no layout context is set, but it comes last, so it is lost if an earlier section
   * fails.
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) {
    LayoutContext context = (LayoutContext) req.getAttribute(LayoutContext.CONTEXT_ATTRIBUTE);
    try {
      writeOrganization(xml);
      writeConstants(xml);
      writeServerMessage(xml);
      if (context != null) {
        writeResolvedHost(xml, context);
        writeContext(xml, context);
        writeAnalytics(xml, req, context);
      } else
        xml.writeComment("Context information is unavailable");
      writeSession(xml, req, context);
    } catch (Exception ex) {
      try {
        // XML comments may not contain "--", so each run of two or more hyphens becomes one em
        // dash: "a---b" becomes "a—b". When there is no message, the simple class name is used
        // instead.
        String message = ex.getMessage() != null? ex.getMessage().replaceAll("--+", "—") : ex.getClass().getSimpleName();
        xml.writeComment(message);
      } catch (Exception ex2) {
        // If even the comment cannot be written, the error is only logged and the output is left
        // as it is.
        LOGGER.error("Unable to generate Layout context info", ex2);
      }
    }
  }

  /**
   * Write the ui settings.
   */
  private void writeOrganization(XMLWriter xml) throws IOException {
    OrganizationManager organizationManager = OrganizationManager.instance();
    UIConfig config = organizationManager.getUIConfig();
    xml.openElement("ui", true);
    // The disabled and error flags appear only when true, so a missing attribute means false.
    if (organizationManager.isDisabled())
      xml.attribute("disabled", "true");
    if (organizationManager.hasError())
      xml.attribute("error", "true");
    xml.openElement("style", true);
    xml.attribute("theme", config.getTheme().toString());
    xml.closeElement();
    // The portal element is optional and appears only when the identity config defines a portal.
    IdentityConfig.Portal portal = SecurityUtils.getIdentityConfig().getPortal();
    if (portal != null) {
      xml.openElement("portal", true);
      xml.attribute("href", portal.getHref());
      xml.attribute("title", portal.getTitle());
      xml.attribute("display", portal.getDisplay().name().toLowerCase());
      xml.closeElement();
    }
    // The header XML is copied as raw XML inside the ui element.
    xml.writeXML(config.getHeaderXML());
    xml.closeElement();
  }

  /**
   * Write the constants and settings.
   */
  private void writeConstants(XMLWriter xml) throws IOException {
    xml.openElement("constants");
    // The api-port and publish-engine-url attributes appear only when set. The other attributes
    // always appear, using defaults such as 10,000,000 for max-attachment-size and 20 for the
    // notification limits.
    if (GlobalSettings.get("apiPort") != null)
      xml.attribute("api-port", GlobalSettings.get("apiPort"));
    xml.attribute("build-number", Settings.getObvaVikVersion());
    xml.attribute("document-port", Settings.getDocumentPort());
    xml.attribute("document-scheme", Settings.getDocumentScheme());
    xml.attribute("email-domain", GlobalSettings.get("emailDomain"));
    xml.attribute("email-sender-domain", GlobalSettings.get("emailSenderDomain"));
    xml.attribute("global-template", GlobalSettings.getGlobalTemplate(""));
    xml.attribute("index-version", String.valueOf(Settings.CURRENT_INDEX_VERSION));
    xml.attribute("license-expires", GlobalSettings.getString("licenseExpires", ""));
    xml.attribute("manager-disable", GlobalSettings.getString("managerDisable", ""));
    xml.attribute("max-attachment-size", GlobalSettings.getInt("maxAttachmentSize", 10_000_000));
    xml.attribute("max-version-notifications", GlobalSettings.getInt("maxVersionNotifications", 20));
    xml.attribute("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));
    if (GlobalSettings.get("publishEngineUrl") != null)
      xml.attribute("publish-engine-url", GlobalSettings.get("publishEngineUrl"));
    xml.attribute("site-prefix", GlobalSettings.getSitePrefix());
    xml.attribute("website-address", GlobalSettings.getWebsiteAddress());
    xml.attribute("website-port", GlobalSettings.getWebsitePort());
    xml.attribute("website-scheme", GlobalSettings.getWebsiteScheme());
    // This is always written as "true" or "false".
    xml.attribute("default-minimal", String.valueOf(GlobalSettings.getBoolean("defaultMinimalUI", false)));
    xml.closeElement();
  }

  /**
   * Write server messages if any
   *
   * @param xml The XML writer
   *
   * @throws IOException Error writing XML
   */
  private void writeServerMessage(XMLWriter xml) throws IOException {
    ServerMessage serverMessage = ServerMessage.get();
    // Nothing is written when there is no server message.
    if (serverMessage.hasMessage())
      serverMessage.toXML(xml);
  }

  /**
   * Write resolved host information.
   *
   * @param xml     The XML writer
   * @param context The layout context
   *
   * @throws IOException Error writing XML
   */
  private void writeResolvedHost(XMLWriter xml, LayoutContext context) throws IOException {
    xml.element("resolved-host", context.getResolvedHost());
  }

  /**
   * Write all the information about the current context.
   *
   * @param xml     The XML writer
   * @param context The layout context
   *
   * @throws IOException Error writing XML
   */
  private void writeContext(XMLWriter xml, LayoutContext context) throws IOException {
    xml.openElement("context");
    // Config...
    xml.attribute("error-reporting", Boolean.toString(isErrorReportingEnabled(context)));
    xml.attribute("administration-enabled", Boolean.toString(context.isAdministrationEnabled()));

    xml.attribute("ai-features", String.join(",", context.getAiFeatures()));

    // Write server timezone, only for logged-in members
    if (context.getSelfMember() != null)
      xml.attribute("server-timezone", ZoneId.systemDefault().getId());
    // Write the context
    UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
    // context objects...
    Member member = context.getMember();
    if (member != null)
      printer.writeMember(member);
    Group group = context.getGroup();
    // may be null if not in context or not found
    if (group != null) {
      // Group, labels, group properties and URI each have their own try block. A failure in one
      // becomes a comment and does not stop the others.
      try {
        printer.writeGroup(group, true, true, false, context.getDatabase());
        // Default host
        if ("pshosts".equals(GlobalSettings.get("emailDomain"))) {
          String defaultHostName = getDefaultHost(group);
          if (defaultHostName != null)
            xml.element("defaulthost", defaultHostName);
        }
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "group");
      }
      try {
        LabelConfig config = LabelConfigManager.getLabelConfig(group);
        config.toXML(xml);
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "labels");
      }
    }
    // Group properties
    try {
      // This runs outside the group check, so it is called whether or not a group is in context.
      GroupProperties.print(group, context.getDatabase(), printer);
    } catch (Exception ex) {
      writeErrorAsComment(printer, xml, ex, "group properties");
    }
    // URI
    URI uri = context.getURI();
    if (uri != null) {
      try {
        printer.writeURI(uri, true, context.getDatabase());
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "uri");
      }
    }
    // Flush the printer before closing the element so that buffered output stays inside context.
    printer.flush();
    xml.closeElement();
  }

  /**
   * Write the session and permissions of the logged-in member.
   *
   * @param xml     The XML writer
   * @param req     The content request
   * @param context The layout context
   *
   * @throws IOException Error writing XML
   */
  private void writeSession(XMLWriter xml, ContentRequest req, @Nullable LayoutContext context) throws IOException {
    HttpSession session = req.getSession();
    // The token is requested before the session null check. The csrf-token attribute is always
    // written.
    String token = CSRF.getAntiCSRFToken(session);
    xml.openElement("session");
    if (session != null) {
      xml.attribute("id", session.getId());
      // Authentication challenge
      if (session.getAttribute("ps-challenge") != null) {
        // The authenticator and challenge attributes are written as a pair, keyed on the presence
        // of ps-challenge.
        xml.attribute("authenticator",
            session.getAttribute("ps-authenticator").toString());
        xml.attribute("challenge",
            session.getAttribute("ps-challenge").toString());
      }
    }
    xml.attribute("csrf-token", token);
    if (context != null) {
      Member self = context.getSelfMember();
      if (self != null) {
        // Is the password forbidden for this user?
        IdentityConfig config = SecurityUtils.getIdentityConfig();
        // These two checks are independent, so a member may be both external and external-only.
        boolean isExternal = config.allowsIDTokenForEmail(self.getEmail());
        boolean isExternalOnly = !config.allowsPasswordForEmail(self.getEmail());
        if (isExternalOnly)
          xml.attribute("external-only", "true");
        if (isExternal)
          xml.attribute("external", "true");
        // Write member details
        UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
        boolean isAdmin = context.isSelfAdmin();
        // Flush the printer so the member output comes before the permissions elements.
        printer.writeMember(self, true, true, "member", null, isAdmin);
        printer.flush();
      }

      // Permissions
      Permissions permissions = context.getPermissions();
      if (permissions != null) {
        writePermissions(xml, permissions, "permissions");
      }
      // Group permissions
      Permissions groupPermissions = context.getGroupPermissions();
      if (groupPermissions != null) {
        writePermissions(xml, groupPermissions, "group-permissions");
      }
    } else {
      // Without a context, only the session id, the challenge attributes and the CSRF token are
      // written.
      xml.writeComment("Member/permissions unavailable");
    }
    xml.closeElement(); // session
  }

  /**
   * Writes the permissions to the XML writer.
   *
   * @param xml         the XML writer
   * @param permissions the permissions to write
   * @param tagName     the tag name element node will be called.
   *
   * @throws IOException if the permissions can't be written.
   */
  private static void writePermissions(XMLWriter xml, Permissions permissions, String tagName) throws IOException {
    // Only granted permissions appear, as "true". A missing attribute means the permission is not
    // granted.
    xml.openElement(tagName);
    if (permissions.getAddEditXLinks())
      xml.attribute("add-edit-xlinks", "true");
    if (permissions.getAddWorkflowXLinks())
      xml.attribute("add-workflow-xlinks", "true");
    if (permissions.getAddURLs())
      xml.attribute("add-urls", "true");
    if (permissions.getAddXLinks())
      xml.attribute("add-xlinks", "true");
    if (permissions.getAdminDatabase())
      xml.attribute("admin-database", "true");
    if (permissions.getAdminSystem())
      xml.attribute("admin-system", "true");
    if (permissions.getApproveAllXLinks())
      xml.attribute("approve-all-xlinks", "true");
    if (permissions.getArchiveAllXLinks())
      xml.attribute("archive-all-xlinks", "true");
    if (permissions.getArchiveGroup())
      xml.attribute("archive-group", "true");
    if (permissions.getArchiveURI())
      xml.attribute("archive-uri", "true");
    if (permissions.getArchiveXLinks())
      xml.attribute("archive-xlinks", "true");
    if (permissions.getAssignAllXLinks())
      xml.attribute("assign-all-xlinks", "true");
    if (permissions.getConfigProject())
      xml.attribute("config-project", "true");
    if (permissions.getDeleteAllXLinks())
      xml.attribute("delete-all-xlinks", "true");
    if (permissions.getDeleteGroup())
      xml.attribute("delete-group", "true");
    if (permissions.getDeleteMember())
      xml.attribute("delete-member", "true");
    if (permissions.getDeleteURI())
      xml.attribute("delete-uri", "true");
    if (permissions.getDeleteXLinks())
      xml.attribute("delete-xlinks", "true");
    if (permissions.getEditAllXLinks())
      xml.attribute("edit-all-xlinks", "true");
    if (permissions.getEditAllURLs())
      xml.attribute("edit-all-urls", "true");
    if (permissions.getEditGroup())
      xml.attribute("edit-group", "true");
    if (permissions.getEditURI())
      xml.attribute("edit-uri", "true");
    if (permissions.getEditXLinks())
      xml.attribute("edit-xlinks", "true");
    if (permissions.getSetGroups())
      xml.attribute("set-groups", "true");
    if (permissions.getViewGroup())
      xml.attribute("view-group", "true");
    if (permissions.getViewMembers())
      xml.attribute("view-members", "true");
    if (permissions.getViewURI())
      xml.attribute("view-uri", "true");
    xml.closeElement(); // permissions
  }

  /**
   * Write analytics script if needed.
   */
  private void writeAnalytics(XMLWriter xml, ContentRequest req, LayoutContext context) throws IOException {
    // When ps-reload is "true", LayoutAnalytics is asked to reload the analytics content instead
    // of reusing it.
    boolean reload = "true".equals(req.getParameter("ps-reload"));
    LayoutAnalytics analytics = LayoutAnalytics.get(context.getServletContext(), reload);
    if (analytics.hasContent())
      analytics.toXML(xml);
  }

  /**
   * Sends an error to the XML output.
   *
   * @param printer The detailed printer to write detailed info (or empty text)
   * @param xml     The XML writer to write the error
   * @param ex      The exception thrown
   * @param object  The object to be printed that caused the error
   *
   * @throws IOException If any error is thrown when writing XML
   */
  public void writeErrorAsComment(UniversalPrinter printer, XMLWriter xml, Exception ex, String object)
      throws IOException {
    // Log first, then flush the printer so any partial output comes before the comment. Hyphen
    // runs are replaced because "--" is not allowed inside an XML comment.
    LOGGER.warn("Unable to load {}", object, ex);
    String message = ex.getMessage() != null? ex.getMessage().replaceAll("--+", "—") : ex.getClass().getSimpleName();
    printer.flush(); // in case some information was written
    xml.writeComment("Unable to load " + object + ": " + message);
  }

  private static boolean isErrorReportingEnabled(LayoutContext context) throws IOException {
    // Returns false when emails are disabled or the properties cannot be read. Otherwise it
    // returns true only if errorReportAddress is a valid email address.
    if (Emails.areDisabled())
      return false;
    try {
      String errorReportAddress = GroupProperties.get(context.getDatabase(), context.getGroup()).getProperty("errorReportAddress");
      return Emails.isAddress(errorReportAddress);
    } catch (DatabaseException ex) {
      return false;
    }
  }

  /**
   * Returns null when there is no default group URI, when that URI has no host, or when the lookup
   * fails. A failed lookup is logged as a warning.
   */
  private static @Nullable String getDefaultHost(Group group) {
    try {
      GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
      if (gu == null || gu.getHost() == null)
        return null;
      return gu.getHost().getName();
    } catch (GetCollectionException ex) {
      LOGGER.warn("Failed to load defaulthost for group {}", group.getName());
    }
    return null;
  }

}
