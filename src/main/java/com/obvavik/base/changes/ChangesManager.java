package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each change made to the data on to the registered {@link ChangesListener}s, in the order
 * they registered, on the thread that reports the change.
 *
 * <p>A listener that fails is logged and does not stop the others nor the change itself.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final ChangesManager INSTANCE = new ChangesManager();

  /**
   * Read on every change and rarely written, so copied on write.
   */
  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  private ChangesManager() {
  }

  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /**
   * Registers a listener; registering the same listener twice has no effect.
   */
  public static void registerListener(ChangesListener listener) {
    if (!LISTENERS.contains(listener)) {
      LISTENERS.add(listener);
    }
  }

  public static void deregisterListener(ChangesListener listener) {
    LISTENERS.remove(listener);
  }

  /**
   * The settings of a group (not a project) were modified.
   */
  public void modifyGroup(Database db, Group group) {
    fire("modifyGroup", l -> l.modifyGroup(db, null, group));
  }

  /**
   * The settings of a project were modified.
   */
  public void modifyProject(Database db, Group project) {
    fire("modifyProject", l -> l.modifyProject(db, null, project));
  }

  /**
   * The properties of a group or project were modified.
   */
  public void modifyGroupProperties(Database db, Group group) {
    fire("modifyGroupProperties", l -> l.modifyGroupProperties(db, null, group));
  }

  /**
   * The server has started.
   */
  public void serverStart() {
    fire("serverStart", ChangesListener::serverStart);
  }

  private void fire(String change, Consumer<ChangesListener> call) {
    for (ChangesListener listener : LISTENERS) {
      try {
        call.accept(listener);
      } catch (RuntimeException ex) {
        LOGGER.error("Listener {} failed on {}", listener.getClass().getName(), change, ex);
      }
    }
  }

}
