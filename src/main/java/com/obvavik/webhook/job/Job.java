/*
 * Describes one delivery of event IDs to a webhook as an immutable value that can be cached and
 * printed; retries never modify it, as increaseRetries returns a copy with the count raised and
 * the next attempt time pushed back exponentially.
 */
package com.obvavik.webhook.job;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheElementBase;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.Serializable;
import java.util.Collection;

public class Job extends CacheElementBase implements CacheElement, Serializable, UniversallyPrintable {

  private static final long serialVersionUID = 20260318L;

  private final long id;

  private final long webhookId;

  private final long retryDateTime;

  private final int retryCount;

  /**
   * Stored as given, not copied; the copy made by increaseRetries shares this same collection.
   */
  private final Collection<String> events;

  private Job(long id, long webhookId, Collection<String> events, long retryNext, int retryCount) {
    this.id = id;
    this.webhookId = webhookId;
    this.events = events;
    this.retryDateTime = retryNext;
    this.retryCount = retryCount;
  }

  protected Job(long id, long webhookId, Collection<String> events) {
    // A new job has no retry time (-1) and zero retries, so print omits both fields.
    this(id, webhookId, events, -1, 0);
  }

  public Job increaseRetries() {
    // Delay doubles per retry from 10 seconds: counts 0, 1, 2 give 10, 20, 40 seconds.
    long delay = (long)(Math.pow(2, retryCount) * 10 * 1000);
    long retryNext = System.currentTimeMillis() + delay;
    int retryNb = retryCount + 1;
    return new Job(this.id, this.webhookId, this.events, retryNext, retryNb);
  }

  @Override
  public Long getID() {
    return this.id;
  }

  public Collection<String> getEvents() {
    return this.events;
  }

  public Long getWebhookID() {
    return this.webhookId;
  }

  public long getRetryDateTime() {
    return retryDateTime;
  }

  public int getRetryCount() {
    return retryCount;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("job");
    out.field("id", this.id);
    out.field("webhook", String.valueOf(this.webhookId));
    if (this.retryCount > 0)
      out.field("retries", this.retryCount);
    // Only retried jobs have a positive retry time, since the base constructor sets -1.
    if (this.retryDateTime > 0) {
      out.field("retry-next", ISO8601.DATETIME.format(this.retryDateTime));
    }
    out.field("events", this.events);
    out.endObject();
  }

}
