package com.obvavik.webhook.web;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;

/**
 * Creates a webhook from the form parameters (see {@link WebhookDetails}) for an OAuth client,
 * then pings it: it becomes active once it answers the ping.
 */
@Requires(database = true, member = true, parameters = {"newclient", "url"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    WebhookDetails details = WebhookDetails.loadDetails(req, res, null);
    if (details == null) return;
    Client client = details.getClient();
    String url = details.getURL();
    assert client != null && url != null;

    Webhook webhook = new Webhook(client, url);
    details.populate(webhook);
    webhook.setStatus(Webhook.Status.PENDING);
    webhook.insert(req.getDatabase());
    req.getTransaction().commit();
    WebhookManager.getInstance().startSendPing(webhook.getId());

    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.writeWebhook(webhook);
    out.flush();
  }

}
