/*
 * Reads webhook settings from request parameters, checks them against the database and fixed value
 * sets, and applies them to a Webhook. loadDetails collects each parameter and fills creation
 * defaults when no existing webhook is given. It then checks client, name, URL, payload, format,
 * status, projects, groups and events in that order, stopping at the first failure with an error
 * set on the response and a null result. populate later copies only the supplied values onto a
 * webhook. checkClient separately compares the request's client with the webhook's own.
 */
package com.obvavik.webhook.web;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.event.EventAction;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A null field means the parameter was absent, so populate leaves that webhook property unchanged;
 * fields are set only inside loadDetails.
 */
public class WebhookDetails {

  /**
   * The logger to use for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(WebhookDetails.class);

  private @Nullable Client client = null;
  private @Nullable String name = null;
  private @Nullable String url = null;
  /**
   * Boolean wrappers rather than primitives so that null can mean the flag was not sent on an
   * update.
   */
  private @Nullable Boolean server = null;
  /**
   * Projects, groups and events are kept as the raw comma-separated parameter text; an empty
   * string means the list should be cleared.
   */
  private @Nullable String projects = null;
  private @Nullable String groups = null;
  private @Nullable String events = null;
  private Webhook.@Nullable Payload object = null;
  private Webhook.@Nullable Format format = null;
  private @Nullable Boolean insecuressl = null;
  private Webhook.@Nullable Status status = null;

  public @Nullable Client getClient() {
    return this.client;
  }

  public @Nullable String getURL() {
    return this.url;
  }

  /**
   * Mutates the given webhook in place, skipping every null field so that a partial update keeps
   * existing values.
   */
  public void populate(Webhook webhook) {
    if (this.client != null) {
      webhook.setClient(this.client);
    }
    if (this.url != null) {
      webhook.setURL(this.url);
    }
    // An empty string and an absent parameter differ here: events "" sets the webhook's events to
    // null, while events null leaves them as they are; groups and projects below follow the same
    // rule.
    if (events != null && this.events.isEmpty()) {
      webhook.setEvents(null);
    } else if (this.events != null) {
      webhook.setEvents(this.events);
    }
    if (this.groups != null && this.groups.isEmpty()) {
      webhook.setGroups(null);
    } else if (this.groups != null) {
      webhook.setGroups(this.groups);
    }
    if (this.projects != null && this.projects.isEmpty()) {
      webhook.setProjects(null);
    } else if (this.projects != null) {
      webhook.setProjects(this.projects);
    }
    if (this.insecuressl != null) {
      webhook.setInsecureSSL(this.insecuressl);
    }
    if (this.name != null) {
      webhook.setName(this.name);
    }
    if (this.format != null) {
      webhook.setFormat(this.format);
    }
    if (this.object != null) {
      webhook.setObject(this.object);
    }
    if (this.server != null) {
      webhook.setServer(this.server);
    }
    if (this.status != null) {
      webhook.setStatus(this.status);
    }
  }

  /**
   * Looks up the client named by the client parameter; an absent or unknown id gives a null
   * client, which does not equal a non-null webhook client, so the request is rejected. Lookup
   * failures propagate as QueryFailedException.
   */
  public static boolean checkClient(GeneratorRequest req, GeneratorResponse res, Webhook webhook) throws QueryFailedException {
    String clientId = req.getParameter(StandardParameters.client);
    Client client = clientId != null ? OAuthQuery.getClient(req.getDatabase(), clientId) : null;
    if (!webhook.getClient().equals(client)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Client does not match webhook client");
      return false;
    }
    return true;
  }

  /**
   * A null existing webhook means creation; on any failure an error is set on res and null is
   * returned, so callers must check for null before using the result.
   */
  public static @Nullable WebhookDetails loadDetails(GeneratorRequest req, GeneratorResponse res, @Nullable Webhook existing) {
    Database db = req.getDatabase();
    WebhookDetails details = new WebhookDetails();
    String clientId = req.getParameter(StandardParameters.newclient);
    details.name = req.getParameter(StandardParameters.name);
    details.url = req.getParameter(StandardParameters.url);
    String server = req.getParameter(StandardParameters.server);
    details.projects = req.getParameter(StandardParameters.projects);
    details.groups = req.getParameter(StandardParameters.groups);
    details.events = req.getParameter(StandardParameters.events);
    String object = req.getParameter(StandardParameters.object);
    String format = req.getParameter(StandardParameters.format);
    String insecureSsl = req.getParameter(StandardParameters.insecuressl);
    String status = req.getParameter(StandardParameters.status);
    // Creation defaults: payload "minimal", format "xml", and both flags false unless the text is
    // exactly "true", so "TRUE" gives false here while Boolean.valueOf on update accepts it as
    // true.
    if (existing == null) {
      if (object == null) object = "minimal";
      if (format == null) format = "xml";
      details.server = "true".equals(server);
      details.insecuressl = "true".equals(insecureSsl);
      status = null; // status is ignored on creation
    } else {
      // On update an absent flag stays null so populate keeps the webhook's current value.
      details.server = server != null ? Boolean.valueOf(server) : null;
      details.insecuressl = insecureSsl != null ? Boolean.valueOf(insecureSsl) : null;
    }
    // Check client
    if (clientId != null) {
      try {
        details.client = OAuthQuery.getClient(db, clientId);
        if (details.client == null) {
          res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.INVALID_CLIENT);
          return null;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to find OAuth client {}", clientId, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find OAuth client " + clientId +": " + ex.getMessage());
        return null;
      }
    }
    // Check name
    if (details.name != null && !details.name.isEmpty()) {
      try {
        Webhook w = WebhookQuery.getWebhookByName(db, details.name);
        if (w != null && !w.equals(existing)) {
          res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.NAME_IN_USE);
          return null;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to find webhook {}", details.name, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find webhook " + details.name +": " + ex.getMessage());
        return null;
      }
    }
    // Check URL
    try {
      if (details.url != null) {
        new URI(details.url);
      }
    } catch (URISyntaxException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_URL);
      return null;
    }
    // Check object
    if (object != null) {
      details.object = Webhook.Payload.of(object);
      // assumes unresolved enumeration values are a sign of an invalid enumeration value
      if (details.object == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_OBJECT);
        return null;
      }
    }
    // Check format
    if (format != null) {
      details.format = Webhook.Format.of(format);
      // assumes unresolved enumeration values are a sign of an invalid enumeration value
      if (details.format == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_FORMAT);
        return null;
      }
    }
    // Check status
    if (status != null) {
      details.status = Webhook.Status.of(status);
      // assumes unresolved enumeration values are a sign of an invalid enumeration value
      if (details.status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_STATUS);
        return null;
      }
    }
    // Check projects
    if (details.projects != null && !details.projects.isEmpty()) {
      for (String project : details.projects.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, project);
          if (gp == null || !GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_PROJECT);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load project {}", project, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load project " + project + ": " + ex.getMessage());
          return null;
        }
      }
    }
    // Check groups
    if (details.groups != null && !details.groups.isEmpty()) {
      for (String group : details.groups.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, group);
          if (gp == null || GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_GROUP);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load group {}", group, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group " + group + ": " + ex.getMessage());
          return null;
        }
      }
    }
    // Check events
    if (details.events != null && !details.events.isEmpty()) {
      for (String event : details.events.split(",")) {
        // The dot is escaped because String.split takes a regular expression.
        String[] parts = event.split("\\.");
        if (parts.length == 2) {
          if ("*".equals(parts[1])) continue; // special case: all object events
          EventAction action = EventAction.of(parts[1]);
          if (action != null && action.supportsObject(parts[0])) continue; // all good
        }
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_EVENT);
        return null;
      }
    }
    return details;
  }

  /**
   * @return <code>true</code> if the events are updated; <code>false</code> otherwise
   */
  public boolean eventsUpdated() {
    // Also true when events is an empty string, which populate turns into clearing the webhook's
    // events.
    return this.events != null;
  }

  /**
   * @return <code>true</code> if the status is updated; <code>false</code> otherwise
   */
  public boolean statusUpdated() {
    // Always false for a new webhook because loadDetails discards the status parameter on
    // creation.
    return this.status != null;
  }

}
