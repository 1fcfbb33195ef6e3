package com.obvavik.db;

import javax.jdo.JDOException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction on the persistence manager of a database.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;

  /**
   * @param db The database the transaction runs on
   */
  public Transaction(Database db) {
    this.db = db;
  }

  /**
   * @throws StartTransactionException if the transaction could not be started
   */
  public void begin() throws StartTransactionException {
    try {
      this.db.getPersistenceManager().currentTransaction().begin();
    } catch (JDOException | IllegalStateException ex) {
      throw new StartTransactionException("Unable to start transaction: "+ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction, or rolls it back if the commit fails.
   *
   * @throws CommitTransactionException if the commit failed
   */
  public void commit() throws CommitTransactionException {
    commit(null);
  }

  /**
   * Commits the transaction, or rolls it back if the commit fails; does nothing if it is no
   * longer active.
   *
   * @param serviceId The service committing, for the logs
   * @throws CommitTransactionException if the commit failed
   */
  public void commit(@Nullable String serviceId) throws CommitTransactionException {
    javax.jdo.Transaction tr = this.db.getPersistenceManager().currentTransaction();
    // a generator may have committed the request's transaction already (EditGroup does)
    if (!tr.isActive()) return;
    try {
      tr.commit();
    } catch (JDOException ex) {
      LOGGER.error("Unable to commit transaction for {}", serviceId, ex);
      if (tr.isActive()) tr.rollback();
      throw new CommitTransactionException(ex.getMessage(), ex);
    }
  }

  /**
   * Rolls the transaction back if it is active.
   */
  public void abort() {
    javax.jdo.Transaction tr = this.db.getPersistenceManager().currentTransaction();
    if (tr.isActive()) tr.rollback();
  }

}
