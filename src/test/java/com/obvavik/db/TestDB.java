package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Points the settings at the shipped config folder as the lifecycle task does, and puts in test
 * data that no job of the program creates, through plain SQL.
 */
final class TestDB {

  private TestDB() {
  }

  static void setup() throws OpenDatabaseException {
    Settings.setConfigFolder(new File("src/main/webapp/WEB-INF/config"));
    DatabaseSettings.loadPassword();
    // the tables are created when the factory starts
    Database.open().close();
  }

  /** A suffix that makes test names unique. */
  static String unique() {
    return Long.toString(System.nanoTime(), 36);
  }

  static Connection connect() throws SQLException {
    return DriverManager.getConnection(DatabaseSettings.get("DBURL"), DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword());
  }

  /** Runs an insert ending with "RETURNING id" and returns the id. */
  static long insert(String sql, Object... values) throws SQLException {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  static String queryString(String sql, Object... values) throws SQLException {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  static long member(String username) throws SQLException {
    return insert("INSERT INTO member (username, email) VALUES (?, ?) RETURNING memberid", username, username + "@example.org");
  }

  static long group(String name) throws SQLException {
    return insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", name);
  }
}
