package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Queries on the webhooks.
 */
public final class WebhookQuery {

  /**
   * Statuses of the webhooks that events are sent to.
   */
  private static final Set<Webhook.Status> CURRENT = Set.of(Webhook.Status.ACTIVE, Webhook.Status.WARNING, Webhook.Status.ERROR);

  private WebhookQuery() {
  }

  /**
   * @return the webhooks that are active, in warning or in error (not pending, disabled or unreachable), by ID.
   */
  public static List<Webhook> listCurrentWebhooks(Database db) throws QueryFailedException {
    List<Webhook> webhooks = DatabaseQuery.list(db, Webhook.class, "this.id > p", "Long p", 0L);
    webhooks.removeIf(w -> !CURRENT.contains(w.getStatus()));
    return webhooks;
  }

  public static @Nullable Webhook getWebhook(Database db, Long id) throws QueryFailedException {
    return DatabaseQuery.unique(db, Webhook.class, "this.id == p", "Long p", id);
  }

  public static @Nullable Webhook getWebhookByName(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.unique(db, Webhook.class, "this.name == p", "String p", name);
  }

}
