package com.obvavik.base.rule;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Rules about hosts.
 */
public final class HostRule {

  private HostRule() {}

  /**
   * @param name the name of the host a request was made to
   *
   * @return the website address if the name is one of the website's own hosts (an alias),
   *         otherwise the name itself.
   */
  public static String resolveAlias(Database db, String name) throws QueryFailedException {
    Host host = DatabaseQuery.unique(db, Host.class, "this.name == n", "String n", name);
    return host != null && !host.isExternal() ? GlobalSettings.getWebsiteAddress() : name;
  }

  /**
   * @param name the name of a host, e.g. the website address
   *
   * @return the host of that name (the first one made, should there be several), or
   *         <code>null</code> if there is none.
   */
  public static @Nullable Host resolveHost(Database db, String name) throws QueryFailedException {
    List<Host> hosts = DatabaseQuery.list(db, Host.class, "this.name == n", "String n", name);
    return hosts.isEmpty() ? null : hosts.getFirst();
  }

}
