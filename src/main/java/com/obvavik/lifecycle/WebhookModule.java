package com.obvavik.lifecycle;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.webhook.manager.WebhookManager;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the webhook manager with the event filters of the current webhooks, so that it listens to
 * the changes, then reports that the server started; stops it when the application stops.
 */
public final class WebhookModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookModule.class);

  @Override
  public String name() {
    return "webhook";
  }

  @Override
  public void init(ServletContext context) {
    try (Database db = Database.open()) {
      WebhookManager.getInstance().start(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to start the webhook manager", ex);
      return;
    }
    ChangesManager.getInstance().serverStart();
  }

  @Override
  public void stop(ServletContext context) {
    WebhookManager.getInstance().stop();
  }

}
