package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.Objects;

import javax.jdo.JDOException;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the persistent objects.
 *
 * <p>It holds no persistent field and is not persistence-capable itself: the persistent
 * classes number their fields from 0.
 */
public abstract class DBObject {

  /**
   * @return the identifier of this object in the database, <code>null</code> until it is inserted.
   */
  public abstract @Nullable Long getId();

  /**
   * Makes this object persistent in the specified database.
   *
   * @param db The database
   * @return this object, now persistent
   * @throws InsertFailedException if the object could not be made persistent
   */
  public DBObject insert(Database db) throws InsertFailedException {
    try {
      return db.getPersistenceManager().makePersistent(this);
    } catch (JDOException ex) {
      throw new InsertFailedException("Unable to insert "+getClass().getSimpleName()+": "+ex.getMessage(), ex);
    }
  }

  /**
   * Two objects are equal when they are of the same class and have the same identifier.
   */
  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || obj.getClass() != getClass()) return false;
    Long id = getId();
    return id != null && id.equals(((DBObject) obj).getId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), getId());
  }

}
