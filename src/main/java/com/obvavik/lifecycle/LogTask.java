package com.obvavik.lifecycle;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.config.Location;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;

/**
 * Points the logs at the log folder of the settings, and deletes the summaries of days whose logs
 * are gone, at start and then each day.
 */
public final class LogTask implements LifeCycleTask {

  private @Nullable ScheduledExecutorService scheduler;

  @Override
  public String name() {
    return "logs";
  }

  @Override
  public void init(ServletContext context) {
    Location.configure();
    ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "ps-log-summary-cleanup");
      thread.setDaemon(true);
      return thread;
    });
    s.scheduleAtFixedRate(() -> {
      SecurityLog.deleteOldSummaryFiles();
      SecurityLog.deleteOldAccessSummaryFiles();
    }, 1, 24 * 60, TimeUnit.MINUTES);
    this.scheduler = s;
  }

  @Override
  public void stop(ServletContext context) {
    if (this.scheduler != null) this.scheduler.shutdownNow();
  }

}
