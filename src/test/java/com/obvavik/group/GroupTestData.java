package com.obvavik.group;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.test.WebAppServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test data no job of the program creates (members, groups, memberships), put in with plain SQL,
 * and a signed-in client of the web application.
 */
public final class GroupTestData {

  public static final String PASSWORD = "Secret-pw-123";

  private GroupTestData() {}

  /** A suffix that makes test names unique. */
  public static String unique() {
    return Long.toString(System.nanoTime(), 36);
  }

  public static Connection connect() throws SQLException {
    return DriverManager.getConnection(DatabaseSettings.get("DBURL"), DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword());
  }

  /** Runs an insert ending with "RETURNING id" and returns the id. */
  public static long insert(String sql, Object... values) throws SQLException {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  /** @return the first row of the query, column name to value. */
  public static Map<String, Object> row(String sql, Object... values) throws SQLException {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        Map<String, Object> row = new HashMap<>();
        if (rs.next()) {
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
        }
        return row;
      }
    }
  }

  public static long member(String username, String flags) throws SQLException {
    return insert("INSERT INTO member (username, email, password, flags) VALUES (?, ?, ?, ?) RETURNING memberid",
        username, username + "@example.org", Passwords.hash(PASSWORD.toCharArray()), flags);
  }

  public static long group(String name, String description, String properties) throws SQLException {
    return insert("INSERT INTO groups (name, description, access, properties) VALUES (?, ?, 'public', ?) RETURNING groupid",
        name, description, properties);
  }

  public static void membership(long member, long group, String role) throws SQLException {
    insert("INSERT INTO memberforgroup (memberid, groupid, role) VALUES (?, ?, ?) RETURNING memberforgroupid", member, group, role);
  }

  /**
   * @return a client of the web application signed in as the member, with the anti-CSRF token
   *         of its session in {@link SignedIn#csrf()}.
   */
  public static SignedIn signIn(String username) throws Exception {
    WebAppServer.Client client = WebAppServer.client();
    HttpResponse<String> auth = client.post("/api/authenticate", Map.of("username", username, "password", PASSWORD));
    if (auth.statusCode() != 200) throw new IllegalStateException("Sign-in failed: " + auth.statusCode() + " " + auth.body());
    Matcher m = Pattern.compile("csrf-token=\"([^\"]+)\"").matcher(client.get("/ui/home.xml").body());
    if (!m.find()) throw new IllegalStateException("No anti-CSRF token");
    return new SignedIn(client, m.group(1));
  }

  public record SignedIn(WebAppServer.Client client, String csrf) {

    public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
      Map<String, String> f = new HashMap<>(form);
      f.put("csrf-token", this.csrf);
      return this.client.post(path, f);
    }
  }

}
