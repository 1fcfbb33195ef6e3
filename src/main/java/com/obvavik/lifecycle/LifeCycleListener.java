package com.obvavik.lifecycle;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.obvavik.common.properties.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Points the settings at the configuration folder, then runs the life cycle tasks in order when
 * the application starts and stops them in reverse order when it stops.
 */
public final class LifeCycleListener implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(LifeCycleListener.class);

  private final List<LifeCycleTask> tasks = List.of(new LogTask(), new DatabaseTask(), new CacheTask(), new AIModule(), new WebhookModule());

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    Settings.setConfigFolder(new File(context.getRealPath("/WEB-INF/config")));
    for (LifeCycleTask task : this.tasks) {
      LOGGER.info("Starting {}", task.name());
      task.init(context);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    for (LifeCycleTask task : this.tasks.reversed()) {
      LOGGER.info("Stopping {}", task.name());
      try {
        task.stop(event.getServletContext());
      } catch (RuntimeException ex) {
        LOGGER.error("Unable to stop {}", task.name(), ex);
      }
    }
  }

}
