package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around PersistenceManager and ensures accurate closings.
 *
 */
public class Database implements AutoCloseable {

  /**
   * The jdo persistence manager
   */
  private static @Nullable PersistenceManagerFactory pmf = null;

  /**
   * Holds a message if the database is disabled.
   */
  private static @Nullable String errorMessage = null;

  private @Nullable PersistenceManager pm;

  /**
   * Creates persistent manager objects if they haven't been instantiated already
   * based on JDO props and the settings
   *
   */
  private Database() {
    // The factory is static and built once, by one thread at a time; later instances only draw a
    // new persistence manager from it. reloadConfig() clears it so it is built again.
    synchronized (Database.class) {
      if (pmf == null) {
        // c3p0 max idle time of 4 hours
        int fourHoursInSeconds = 4 * 60 * 60;
        // Set before the factory is built so the c3p0 pool it creates picks it up; 4 * 60 * 60 =
        // 14400 seconds.
        System.setProperty("c3p0.maxIdleTime", Integer.toString(fourHoursInSeconds));
        pmf = JDOHelper.getPersistenceManagerFactory(getJDOProperties());
      }
    }
    this.pm = pmf.getPersistenceManager();
  }

  /**
   * Returns the Properties object for the JDO objects based on the system reference.
   *
   * @return a Properties object ready for the JDOHelper object
   */
  private Properties getJDOProperties() {
    Properties prop = new Properties();
    // Using SettingsFiles here to ensure all properties are available
    prop.putAll(Settings.getProperties(SettingsFile.JDO));
    // open() turns this NullPointerException into an OpenDatabaseException that carries the
    // message.
    String url = DatabaseSettings.get("DBURL");
    if (url == null)
      throw new NullPointerException("Database URL not specified, run Setup first.");
    prop.setProperty("javax.jdo.option.ConnectionURL", url);
    // Properties.setProperty throws NullPointerException on a null value, so a missing setting
    // here also surfaces from open() as OpenDatabaseException.
    prop.setProperty("javax.jdo.option.ConnectionDriverName", DatabaseSettings.get("DBDriver"));
    prop.setProperty("javax.jdo.option.ConnectionUserName", DatabaseSettings.get("LoginName"));
    prop.setProperty("javax.jdo.option.ConnectionPassword", DatabaseSettings.getPassword());
    prop.setProperty("datanucleus.connectionPool.maxPoolSize", DatabaseSettings.getString("MaxConnections", "100"));
    prop.setProperty("datanucleus.query.sql.allowAll", "true");
    // if database is postgress then lowercase
    if ("PostgreSQL".equals(DatabaseSettings.get("DatabaseType"))) {
      // PostgreSQL folds unquoted identifiers to lower case, so the generated names must match.
      prop.setProperty("datanucleus.identifier.case", "LowerCase");
    }
    return prop;
  }

  /**
   * Disable database connections
   *
   * @param message The custom message to display when a database connection fails
   */
  public static void disable(String message) {
    errorMessage = message;
  }

  /**
   * Re-enable database connections
   */
  public static void enable() {
    errorMessage = null;
  }

  /**
   * Open the database connection
   * @return a database wrapping a new persistence manager
   *
   * @throws OpenDatabaseException if the connection fails
   */
  public static Database open() throws OpenDatabaseException {
    // While disabled, no factory or persistence manager is created; instances opened earlier are
    // not affected.
    if (errorMessage != null)
      throw new OpenDatabaseException(errorMessage);
    try {
      return new Database();
    } catch (JDOException ex) {
      throw new OpenDatabaseException(ex.getMessage(), ex);
    } catch (NullPointerException ex) {
      throw new OpenDatabaseException(ex.getMessage());
    }
  }

  /**
   * Get the current persistence manager
   * @return the current persistence manager
   */
  public PersistenceManager getPersistenceManager() {
    if (this.pm == null) {
      throw new IllegalStateException("Database connection closed.");
    }
    return this.pm;
  }

  /**
   * Restart PersistenceManager.
   * To use when a JDO exception is thrown on a query (e.g. database connection expired)
   */
  public void restartPersistenceManager() {
    if (this.pm == null) {
      throw new IllegalStateException("Database connection closed.");
    }
    // roll back any active transaction before closing, so the failed work is not persisted
    Transaction tr = this.pm.currentTransaction();
    if (tr != null && tr.isActive()) {
      tr.rollback();
    }
    this.pm.close();
    this.pm = pmf.getPersistenceManager();
  }

  /**
   * Does nothing.
   */
  public void discardCache() {
  }

  @Override
  public void close() {
    // ensure we have an open pm
    if (this.pm == null) {
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      // Index 0 is getStackTrace and 1 is close(), so 2 is usually the caller.
      String current = st.length > 2? st[2].getClassName() : "Unknown class";
      LoggerFactory.getLogger(Database.class).warn("{} trying to close already closed database connection.", current);
      return;
    }
    Transaction tr = this.pm.currentTransaction();
    if (tr != null && tr.isActive()) {
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      String current = st.length > 2 ? st[2].getClassName() : "Unknown class";
      LoggerFactory.getLogger(Database.class).warn("{} rolling back Transaction left open.", current);
      // Rolled back rather than committed, so closing never persists unfinished work.
      tr.rollback();
    }
    this.pm.close();
    // Cleared so a second close() only warns and getPersistenceManager() throws.
    this.pm = null;
  }

  /**
   * Close Persistence manager factory
   */
  public static void closeAll() {
    if (pmf != null) {
      try {
        pmf.close();
      } catch (JDOUserException ex) {
        // not all done.
        // As a fallback wait a second and try again.
        try {
          // pmf.close() throws JDOUserException while persistence managers are still in use.
          Thread.sleep(1000);
        } catch (InterruptedException ex1) {
          // Restores the interrupt flag; the retry still runs.
          Thread.currentThread().interrupt();
        }
        // If the retry also fails, the exception reaches the caller.
        pmf.close();
      }
    }
  }

  /**
   * Discard the closed pmf so that its config is reloaded.
   * <p>
   * The PMF will be reload on the next call to instantiate a Database class.
   *
   * @throws IllegalStateException if the pmf is still open
   */
  public static void reloadConfig() {
    if (pmf != null && !pmf.isClosed()) {
      throw new IllegalStateException("Persistence manager factory must be closed before reloading.");
    } else {
      // Only a closed or absent factory may be dropped, so the next open() rebuilds it from the
      // current settings.
      pmf = null;
    }
  }

}
