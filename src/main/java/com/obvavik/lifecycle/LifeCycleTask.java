package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

/**
 * A task run when the web application starts and stopped when it stops.
 */
public interface LifeCycleTask {

  /**
   * @return the name of the task, for the logs.
   */
  String name();

  void init(ServletContext context);

  void stop(ServletContext context);

}
